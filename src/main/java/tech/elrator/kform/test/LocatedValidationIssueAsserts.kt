@file:JvmName("TestUtils")
@file:JvmMultifileClass

package tech.elrator.kform.test

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import tech.elrator.kform.LocatedValidationIssue

/**
 * Whether [actualIssue] contains [expectedIssue].
 *
 * @param expectedIssue An expected [LocatedValidationIssue].
 * @param actualIssue An actual [LocatedValidationIssue].
 */
private fun issuesMatch(
    expectedIssue: LocatedValidationIssue,
    actualIssue: LocatedValidationIssue,
): Boolean = actualIssue.contains(expectedIssue)

/**
 * Asserts that two collections of [LocatedValidationIssue] match. They match, if each expected
 * [LocatedValidationIssue] has a matching [LocatedValidationIssue] and vice versa. A
 * [LocatedValidationIssue] matches another [LocatedValidationIssue], if the
 * [ValidationIssue.contains] and belong to the same path and have the same code.
 *
 * @param expectedIssues Expected [LocatedValidationIssue]s.
 * @param actualIssues Actual [LocatedValidationIssue]s.
 * @param message _Optional._ The detail message to be added to the [AssertionError], if thrown.
 */
@JvmName("assertMatchingLocatedIssues")
@JvmOverloads
public fun assertMatchingIssues(
    expectedIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Iterable<LocatedValidationIssue>,
    message: String? = null,
): Unit {
    // Expected issues are grouped the same way as actual ones, so the reverse check below can look
    // up candidates by each actual issue's path and code.
    val expectedIssuesMap =
        expectedIssues.groupBy {
            it.path to it.code
        }

    // Actual issues are grouped by their path and code pair, so each expected issue is compared
    // only with actual issues at the same path and with the same code. A pair missing from the map
    // looks up as null.
    val actualIssuesMap =
        actualIssues.groupBy {
            it.path to it.code
        }

    // Matches are not consumed, so counts are not compared. For example, expected [a, a] against
    // actual [a] passes, because both expected entries match the same actual issue.
    expectedIssues.forEach { expectedIssue ->
        if (
            actualIssuesMap[expectedIssue.path to expectedIssue.code]?.any { actualIssue ->
                issuesMatch(expectedIssue, actualIssue)
            } != true
        ) {
            // This throws on the first expected issue that has no match. An unmatched expected
            // issue is therefore reported before any extra actual issue.
            throw AssertionError(
                message.messagePrefix() +
                    "Expected issue <$expectedIssue> does not match any actual issue.\n" +
                    "Expected issues: <$expectedIssues>, actual issues: <$actualIssues>."
            )
        }
    }

    // The reverse check still calls issuesMatch(expected, actual), which is
    // actual.contains(expected), keeping the same argument order as the loop above. If
    // expectedIssues is empty, any actual issue fails here.
    actualIssues.forEach { actualIssue ->
        if (
            expectedIssuesMap[actualIssue.path to actualIssue.code]?.any { expectedIssue ->
                issuesMatch(expectedIssue, actualIssue)
            } != true
        ) {
            throw AssertionError(
                message.messagePrefix() +
                    "Actual issue <$actualIssue> does not match any expected issue.\n" +
                    "Expected issues: <$expectedIssues>, actual issues: <$actualIssues>."
            )
        }
    }
}

/**
 * Asserts that two collections of [LocatedValidationIssue] match. They match, if each expected
 * [LocatedValidationIssue] has a matching [LocatedValidationIssue] and vice versa. A
 * [LocatedValidationIssue] matches another [LocatedValidationIssue], if the
 * [ValidationIssue.contains] and belong to the same path and have the same code.
 *
 * @param expectedIssues Expected [LocatedValidationIssue]s.
 * @param actualIssues Actual [LocatedValidationIssue]s.
 * @param message _Optional._ The detail message to be added to the [AssertionError], if thrown.
 */
@JvmName("assertMatchingLocatedIssues")
@JvmOverloads
public suspend fun assertMatchingIssues(
    expectedIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Flow<LocatedValidationIssue>,
    message: String? = null,
): Unit = assertMatchingIssues(expectedIssues, actualIssues.toList(), message)

/**
 * Asserts that a collection of actual [LocatedValidationIssue]s contains all expected
 * [LocatedValidationIssue]s. A [LocatedValidationIssue] matches another
 * [LocatedValidationIssue], if the [ValidationIssue.contains] and belong to the same path and
 * have the same code.
 *
 * @param expectedIssues Expected [LocatedValidationIssue]s.
 * @param actualIssues Actual [LocatedValidationIssue]s.
 * @param message _Optional._ The detail message to be added to the [AssertionError], if thrown.
 */
@JvmName("assertContainsMatchingLocatedIssues")
@JvmOverloads
public fun assertContainsMatchingIssues(
    expectedIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Iterable<LocatedValidationIssue>,
    message: String? = null,
): Unit {
    // Unmatched actual issues are never checked, so extra actual issues are allowed.
    val actualIssuesMap =
        actualIssues.groupBy {
            it.path to it.code
        }

    // A null lookup (no actual issue with this path and code) makes `!= true` hold, which counts
    // as no match. An empty expectedIssues always passes.
    expectedIssues.forEach { expectedIssue ->
        if (
            actualIssuesMap[expectedIssue.path to expectedIssue.code]?.any { actualIssue ->
                issuesMatch(expectedIssue, actualIssue)
            } != true
        ) {
            throw AssertionError(
                message.messagePrefix() +
                    "Expected actual issues to contain expected issues.\n" +
                    "Expected issue <$expectedIssue> does not match any actual issue.\n" +
                    "Expected issues: <$expectedIssues>, actual issues: <$actualIssues>."
            )
        }
    }
}

/**
 * Asserts that a collection of actual [LocatedValidationIssue]s contains all expected
 * [LocatedValidationIssue]s. A [LocatedValidationIssue] matches another
 * [LocatedValidationIssue], if the [ValidationIssue.contains] and belong to the same path and
 * have the same code.
 *
 * @param expectedIssues Expected [LocatedValidationIssue]s.
 * @param actualIssues Actual [LocatedValidationIssue]s.
 * @param message _Optional._ The detail message to be added to the [AssertionError], if thrown.
 */
@JvmName("assertContainsMatchingLocatedIssues")
@JvmOverloads
public suspend fun assertContainsMatchingIssues(
    expectedIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Flow<LocatedValidationIssue>,
    message: String? = null,
): Unit = assertContainsMatchingIssues(expectedIssues, actualIssues.toList(), message)

/**
 * Asserts that a collection of actual [LocatedValidationIssue]s contains none of the forbidden
 * [LocatedValidationIssue]s. A [LocatedValidationIssue] matches another
 * [LocatedValidationIssue], if the [ValidationIssue.contains] and belong to the same path and
 * have the same code.
 *
 * @param forbiddenIssues Forbidden [LocatedValidationIssue]s.
 * @param actualIssues Actual [LocatedValidationIssue]s.
 * @param message _Optional._ The detail message to be added to the [AssertionError], if thrown.
 */
@JvmName("assertNotContainsMatchingLocatedIssues")
@JvmOverloads
public fun assertNotContainsMatchingIssues(
    forbiddenIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Iterable<LocatedValidationIssue>,
    message: String? = null,
): Unit {
    // Actual issues are grouped by path and code, as in the other collection checks, so only
    // issues sharing both are compared.
    val actualIssuesMap =
        actualIssues.groupBy {
            it.path to it.code
        }

    // The test here is `== true`, so a path and code pair absent from the actual issues (null
    // lookup) counts as not matching, and the check passes for that forbidden issue.
    forbiddenIssues.forEach { forbiddenIssue ->
        if (
            actualIssuesMap[forbiddenIssue.path to forbiddenIssue.code]?.any { actualIssue ->
                issuesMatch(forbiddenIssue, actualIssue)
            } == true
        ) {
            // This throws on the first forbidden issue that matches; later forbidden issues are
            // not checked.
            throw AssertionError(
                message.messagePrefix() +
                    "Expected actual issues to not contain forbidden issues.\n" +
                    "Forbidden issue <$forbiddenIssue> matches an actual issue.\n" +
                    "Forbidden issues: <$forbiddenIssues>, actual issues: <$actualIssues>."
            )
        }
    }
}

/**
 * Asserts that a collection of actual [LocatedValidationIssue]s contains none of the forbidden
 * [LocatedValidationIssue]s. A [LocatedValidationIssue] matches another
 * [LocatedValidationIssue], if the [ValidationIssue.contains] and belong to the same path and
 * have the same code.
 *
 * @param forbiddenIssues Forbidden [LocatedValidationIssue]s.
 * @param actualIssues Actual [LocatedValidationIssue]s.
 * @param message _Optional._ The detail message to be added to the [AssertionError], if thrown.
 */
@JvmName("assertNotContainsMatchingLocatedIssues")
@JvmOverloads
public suspend fun assertNotContainsMatchingIssues(
    forbiddenIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Flow<LocatedValidationIssue>,
    message: String? = null,
): Unit = assertNotContainsMatchingIssues(forbiddenIssues, actualIssues.toList(), message)

// single

/**
 * Asserts that a collection of actual [LocatedValidationIssue]s contains at least the expected
 * [LocatedValidationIssue]. A [LocatedValidationIssue] matches another [LocatedValidationIssue], if
 * the [ValidationIssue.contains] and belong to the same path and have the same code.
 *
 * @param expectedIssue Expected [LocatedValidationIssue].
 * @param actualIssues Actual [LocatedValidationIssue]s.
 * @param message _Optional._ The detail message to be added to the [AssertionError], if thrown.
 */
@JvmName("assertContainsMatchingLocatedIssue")
@JvmOverloads
public fun assertContainsMatchingIssue(
    expectedIssue: LocatedValidationIssue,
    actualIssues: Iterable<LocatedValidationIssue>,
    message: String? = null,
): Unit {
    // Unlike the collection variants, these issues are not grouped by path and code here. Whether
    // an issue matches depends only on issuesMatch.
    actualIssues.forEach { actualIssue ->
        if (issuesMatch(expectedIssue, actualIssue)) {
            // This is a non-local return out of the inline forEach that exits the whole function
            // at the first match, so the throw below is skipped.
            return
        }
    }

    // This is reached only when no actual issue matched, which includes an empty actualIssues.
    throw AssertionError(
        message.messagePrefix() +
            "Expected actual issues to contain expected issue.\n" +
            "Expected issue: <$expectedIssue>, actual issues: <$actualIssues>."
    )
}

/**
 * Asserts that a collection of actual [LocatedValidationIssue]s contains at least the expected
 * [LocatedValidationIssue]. A [LocatedValidationIssue] matches another [LocatedValidationIssue], if
 * the [ValidationIssue.contains] and belong to the same path and have the same code.
 *
 * @param expectedIssue Expected [LocatedValidationIssue].
 * @param actualIssues Actual [LocatedValidationIssue]s.
 * @param message _Optional._ The detail message to be added to the [AssertionError], if thrown.
 */
@JvmName("assertContainsMatchingLocatedIssue")
@JvmOverloads
public suspend fun assertContainsMatchingIssue(
    expectedIssue: LocatedValidationIssue,
    actualIssues: Flow<LocatedValidationIssue>,
    message: String? = null,
): Unit = assertContainsMatchingIssue(expectedIssue, actualIssues.toList(), message)

/**
 * Asserts that a collection of actual [LocatedValidationIssue]s does not contain the forbidden
 * [LocatedValidationIssue]. A [LocatedValidationIssue] matches another
 * [LocatedValidationIssue], if the [ValidationIssue.contains] and belong to the same path and
 * have the same code.
 *
 * @param forbiddenIssue Forbidden [LocatedValidationIssue].
 * @param actualIssues Actual [LocatedValidationIssue]s.
 * @param message _Optional._ The detail message to be added to the [AssertionError], if thrown.
 */
@JvmName("assertNotContainsMatchingLocatedIssue")
@JvmOverloads
public fun assertNotContainsMatchingIssue(
    forbiddenIssue: LocatedValidationIssue,
    actualIssues: Iterable<LocatedValidationIssue>,
    message: String? = null,
): Unit {
    // As in assertContainsMatchingIssue, there is no grouping by path and code. An empty
    // actualIssues always passes.
    actualIssues.forEach { actualIssue ->
        if (issuesMatch(forbiddenIssue, actualIssue)) {
            // This throws at the first matching actual issue, so later actual issues are not
            // examined.
            throw AssertionError(
                message.messagePrefix() +
                    "Expected actual issues to not contain forbidden issue.\n" +
                    "Forbidden issue: <$forbiddenIssue>, actual issues: <$actualIssues>."
            )
        }
    }
}

/**
 * Asserts that a collection of actual [LocatedValidationIssue]s does not contain the forbidden
 * [LocatedValidationIssue]. A [LocatedValidationIssue] matches another
 * [LocatedValidationIssue], if the [ValidationIssue.contains] and belong to the same path and
 * have the same code.
 *
 * @param forbiddenIssue Forbidden [LocatedValidationIssue].
 * @param actualIssues Actual [LocatedValidationIssue]s.
 * @param message _Optional._ The detail message to be added to the [AssertionError], if thrown.
 */
@JvmName("assertNotContainsMatchingLocatedIssue")
@JvmOverloads
public suspend fun assertNotContainsMatchingIssue(
    forbiddenIssue: LocatedValidationIssue,
    actualIssues: Flow<LocatedValidationIssue>,
    message: String? = null,
): Unit = assertNotContainsMatchingIssue(forbiddenIssue, actualIssues.toList(), message)
