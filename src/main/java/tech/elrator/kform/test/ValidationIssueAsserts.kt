/*
 * Test assertions that compare expected ValidationIssue values with actual ones and throw
 * AssertionError on mismatch. Each error message starts with messagePrefix() of the optional
 * message and ends with both collections. A match is one-directional: the actual issue must
 * contain the expected or forbidden one. The multi-issue checks group issues by code, so they only
 * compare issues that share a code. Each suspend overload collects the Flow with toList and passes
 * the list to the Iterable version, so the flow must complete before anything is checked.
 */
@file:JvmMultifileClass
@file:JvmName("TestUtils")

package tech.elrator.kform.test

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import tech.elrator.kform.ValidationIssue

private fun issuesMatch(
    expectedIssue: ValidationIssue,
    actualIssue: ValidationIssue,
): Boolean {
    // The argument order matters: actualIssue.contains(expectedIssue) is not the same test as the
    // reverse, so swapping the arguments can change the result.
    return actualIssue.contains(expectedIssue)
}

@JvmOverloads
public fun assertMatchingIssues(
    expectedIssues: Iterable<ValidationIssue>,
    actualIssues: Iterable<ValidationIssue>,
    message: String? = null,
) {
    // The expected issues are grouped too, because the second loop checks in the other direction,
    // from actual issues back to expected ones.
    val expectedIssuesMap = expectedIssues.groupBy { it.code }
    val actualIssuesMap = actualIssues.groupBy { it.code }

    for (expectedIssue in expectedIssues) {
        // When no actual issue has this code, the lookup gives null, and the comparison with true
        // counts that as a failure.
        if (actualIssuesMap[expectedIssue.code]?.any { issuesMatch(expectedIssue, it) } != true) {
            throw AssertionError(
                "${message.messagePrefix()}Expected issue <$expectedIssue> does not match any actual issue.\n" +
                        "Expected issues: <$expectedIssues>, actual issues: <$actualIssues>."
            )
        }
    }

    // Counts are not compared: expected [A] and actual [A', A''] pass when both actual issues
    // contain A, and several expected issues may match one actual issue.
    for (actualIssue in actualIssues) {
        if (expectedIssuesMap[actualIssue.code]?.any { issuesMatch(it, actualIssue) } != true) {
            throw AssertionError(
                "${message.messagePrefix()}Actual issue <$actualIssue> does not match any expected issue.\n" +
                        "Expected issues: <$expectedIssues>, actual issues: <$actualIssues>."
            )
        }
    }
}

@JvmOverloads
public suspend fun assertMatchingIssues(
    expectedIssues: Iterable<ValidationIssue>,
    actualIssues: Flow<ValidationIssue>,
    message: String? = null,
) {
    assertMatchingIssues(expectedIssues, actualIssues.toList(), message)
}

@JvmOverloads
public fun assertContainsMatchingIssues(
    expectedIssues: Iterable<ValidationIssue>,
    actualIssues: Iterable<ValidationIssue>,
    message: String? = null,
) {
    // Only expected-to-actual coverage is checked, so extra actual issues are allowed, and an
    // empty expected collection always passes.
    val actualIssuesMap = actualIssues.groupBy { it.code }

    for (expectedIssue in expectedIssues) {
        if (actualIssuesMap[expectedIssue.code]?.any { issuesMatch(expectedIssue, it) } != true) {
            throw AssertionError(
                "${message.messagePrefix()}Expected actual issues to contain expected issues.\n" +
                        "Expected issue <$expectedIssue> does not match any actual issue.\n" +
                        "Expected issues: <$expectedIssues>, actual issues: <$actualIssues>."
            )
        }
    }
}

@JvmOverloads
public suspend fun assertContainsMatchingIssues(
    expectedIssues: Iterable<ValidationIssue>,
    actualIssues: Flow<ValidationIssue>,
    message: String? = null,
) {
    assertContainsMatchingIssues(expectedIssues, actualIssues.toList(), message)
}

@JvmOverloads
public fun assertNotContainsMatchingIssues(
    forbiddenIssues: Iterable<ValidationIssue>,
    actualIssues: Iterable<ValidationIssue>,
    message: String? = null,
) {
    val actualIssuesMap = actualIssues.groupBy { it.code }

    for (forbiddenIssue in forbiddenIssues) {
        // Here the null from a missing code counts as no match, so a forbidden issue whose code is
        // absent from the actual issues passes.
        if (actualIssuesMap[forbiddenIssue.code]?.any { issuesMatch(forbiddenIssue, it) } == true) {
            throw AssertionError(
                "${message.messagePrefix()}Expected actual issues to not contain forbidden issues.\n" +
                        "Forbidden issue <$forbiddenIssue> matches an actual issue.\n" +
                        "Forbidden issues: <$forbiddenIssues>, actual issues: <$actualIssues>."
            )
        }
    }
}

@JvmOverloads
public suspend fun assertNotContainsMatchingIssues(
    forbiddenIssues: Iterable<ValidationIssue>,
    actualIssues: Flow<ValidationIssue>,
    message: String? = null,
) {
    assertNotContainsMatchingIssues(forbiddenIssues, actualIssues.toList(), message)
}

@JvmOverloads
public fun assertContainsMatchingIssue(
    expectedIssue: ValidationIssue,
    actualIssues: Iterable<ValidationIssue>,
    message: String? = null,
) {
    // This check tries every actual issue, not only those with the expected issue's code, so the
    // result depends on contains alone.
    if (actualIssues.any { issuesMatch(expectedIssue, it) }) return

    throw AssertionError(
        "${message.messagePrefix()}Expected actual issues to contain expected issue.\n" +
                "Expected issue: <$expectedIssue>, actual issues: <$actualIssues>."
    )
}

@JvmOverloads
public suspend fun assertContainsMatchingIssue(
    expectedIssue: ValidationIssue,
    actualIssues: Flow<ValidationIssue>,
    message: String? = null,
) {
    assertContainsMatchingIssue(expectedIssue, actualIssues.toList(), message)
}

@JvmOverloads
public fun assertNotContainsMatchingIssue(
    forbiddenIssue: ValidationIssue,
    actualIssues: Iterable<ValidationIssue>,
    message: String? = null,
) {
    // This passes when no actual issue contains the forbidden one, and it always passes when
    // actualIssues is empty.
    if (actualIssues.all { !issuesMatch(forbiddenIssue, it) }) return

    throw AssertionError(
        "${message.messagePrefix()}Expected actual issues to not contain forbidden issue.\n" +
                "Forbidden issue: <$forbiddenIssue>, actual issues: <$actualIssues>."
    )
}

@JvmOverloads
public suspend fun assertNotContainsMatchingIssue(
    forbiddenIssue: ValidationIssue,
    actualIssues: Flow<ValidationIssue>,
    message: String? = null,
) {
    assertNotContainsMatchingIssue(forbiddenIssue, actualIssues.toList(), message)
}
