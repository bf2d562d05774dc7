package tech.elrator.kform.test

import kotlinx.coroutines.flow.Flow
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.Path
import tech.elrator.kform.Schema
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationIssue

/**
 * Assertion that two iterables contain matching located validation messages.
 */
@JvmOverloads
@JvmName("assertMatchingLocatedIssues")
public fun assertMatchingLocatedIssues(
    expectedIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Iterable<LocatedValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__LocatedValidationIssueAssertsKt.assertMatchingLocatedIssues(expectedIssues, actualIssues, message)

/**
 * Assertion that an iterable and a *flow* contain matching located validation messages.
 */
@JvmOverloads
@JvmName("assertMatchingLocatedIssues")
public suspend fun assertMatchingLocatedIssues(
    expectedIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Flow<LocatedValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__LocatedValidationIssueAssertsKt.assertMatchingLocatedIssues(expectedIssues, actualIssues, message)

/**
 * Checks if an *iterable* of validation messages contains a specific *iterable* of located validation messages.
 */
@JvmOverloads
@JvmName("assertContainsMatchingLocatedIssues")
public fun assertContainsMatchingLocatedIssues(
    expectedIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Iterable<LocatedValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__LocatedValidationIssueAssertsKt.assertContainsMatchingLocatedIssues(expectedIssues, actualIssues, message)

/**
 * Checks if a *flow* of validation messages contains a specific *iterable* of located validation messages.
 */
@JvmOverloads
@JvmName("assertContainsMatchingLocatedIssues")
public suspend fun assertContainsMatchingLocatedIssues(
    expectedIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Flow<LocatedValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__LocatedValidationIssueAssertsKt.assertContainsMatchingLocatedIssues(expectedIssues, actualIssues, message)

/**
 * Checks if an *iterable* of validation messages does *not contain* a specific *iterable* of located validation messages.
 */
@JvmOverloads
@JvmName("assertNotContainsMatchingLocatedIssues")
public fun assertNotContainsMatchingLocatedIssues(
    forbiddenIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Iterable<LocatedValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__LocatedValidationIssueAssertsKt.assertNotContainsMatchingLocatedIssues(forbiddenIssues, actualIssues, message)

/**
 * Checks if a *flow* of validation messages does *not contain* a specific *iterable* of located validation messages.
 */
@JvmOverloads
@JvmName("assertNotContainsMatchingLocatedIssues")
public suspend fun assertNotContainsMatchingLocatedIssues(
    forbiddenIssues: Iterable<LocatedValidationIssue>,
    actualIssues: Flow<LocatedValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__LocatedValidationIssueAssertsKt.assertNotContainsMatchingLocatedIssues(forbiddenIssues, actualIssues, message)

/**
 * Checks if an *iterable* of validation messages contains a specific located validation message.
 */
@JvmOverloads
@JvmName("assertContainsMatchingLocatedIssue")
public fun assertContainsMatchingLocatedIssue(
    expectedIssue: LocatedValidationIssue,
    actualIssues: Iterable<LocatedValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__LocatedValidationIssueAssertsKt.assertContainsMatchingLocatedIssue(expectedIssue, actualIssues, message)

/**
 * Checks if a *flow* of validation messages contains a specific located validation message.
 */
@JvmOverloads
@JvmName("assertContainsMatchingLocatedIssue")
public suspend fun assertContainsMatchingLocatedIssue(
    expectedIssue: LocatedValidationIssue,
    actualIssues: Flow<LocatedValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__LocatedValidationIssueAssertsKt.assertContainsMatchingLocatedIssue(expectedIssue, actualIssues, message)

/**
 * Checks if an *iterable* of validation messages does *not contain* a specific located validation message.
 */
@JvmOverloads
@JvmName("assertNotContainsMatchingLocatedIssue")
public fun assertNotContainsMatchingLocatedIssue(
    forbiddenIssue: LocatedValidationIssue,
    actualIssues: Iterable<LocatedValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__LocatedValidationIssueAssertsKt.assertNotContainsMatchingLocatedIssue(forbiddenIssue, actualIssues, message)

/**
 * Checks if a *flow* of validation messages does *not contain* a specific located validation message.
 */
@JvmOverloads
@JvmName("assertNotContainsMatchingLocatedIssue")
public suspend fun assertNotContainsMatchingLocatedIssue(
    forbiddenIssue: LocatedValidationIssue,
    actualIssues: Flow<LocatedValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__LocatedValidationIssueAssertsKt.assertNotContainsMatchingLocatedIssue(forbiddenIssue, actualIssues, message)

/**
 * Assertion that two iterables contain matching validation messages.
 */
@JvmOverloads
public fun assertMatchingIssues(
    expectedIssues: Iterable<ValidationIssue>,
    actualIssues: Iterable<ValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__ValidationIssueAssertsKt.assertMatchingIssues(expectedIssues, actualIssues, message)

/**
 * Assertion that an iterable and a *flow* contain matching validation messages.
 */
@JvmOverloads
public suspend fun assertMatchingIssues(
    expectedIssues: Iterable<ValidationIssue>,
    actualIssues: Flow<ValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__ValidationIssueAssertsKt.assertMatchingIssues(expectedIssues, actualIssues, message)

/**
 * Checks if an *iterable* of validation messages contains a specific *iterable* of validation messages.
 */
@JvmOverloads
public fun assertContainsMatchingIssues(
    expectedIssues: Iterable<ValidationIssue>,
    actualIssues: Iterable<ValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__ValidationIssueAssertsKt.assertContainsMatchingIssues(expectedIssues, actualIssues, message)

/**
 * Checks if a *flow* of validation messages contains a specific *iterable* of validation messages.
 */
@JvmOverloads
public suspend fun assertContainsMatchingIssues(
    expectedIssues: Iterable<ValidationIssue>,
    actualIssues: Flow<ValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__ValidationIssueAssertsKt.assertContainsMatchingIssues(expectedIssues, actualIssues, message)

/**
 * Checks if an *iterable* of validation messages does *not contain* a specific *iterable* of validation messages.
 */
@JvmOverloads
public fun assertNotContainsMatchingIssues(
    forbiddenIssues: Iterable<ValidationIssue>,
    actualIssues: Iterable<ValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__ValidationIssueAssertsKt.assertNotContainsMatchingIssues(forbiddenIssues, actualIssues, message)

/**
 * Checks if a *flow* of validation messages does *not contain* a specific *iterable* of validation messages.
 */
@JvmOverloads
public suspend fun assertNotContainsMatchingIssues(
    forbiddenIssues: Iterable<ValidationIssue>,
    actualIssues: Flow<ValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__ValidationIssueAssertsKt.assertNotContainsMatchingIssues(forbiddenIssues, actualIssues, message)

/**
 * Checks if an *iterable* of validation messages contains a specific validation message.
 */
@JvmOverloads
public fun assertContainsMatchingIssue(
    expectedIssue: ValidationIssue,
    actualIssues: Iterable<ValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__ValidationIssueAssertsKt.assertContainsMatchingIssue(expectedIssue, actualIssues, message)

/**
 * Checks if a *flow* of validation messages contains a specific validation message.
 */
@JvmOverloads
public suspend fun assertContainsMatchingIssue(
    expectedIssue: ValidationIssue,
    actualIssues: Flow<ValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__ValidationIssueAssertsKt.assertContainsMatchingIssue(expectedIssue, actualIssues, message)

/**
 * Checks if an *iterable* of validation messages does *not contain* a specific validation message.
 */
@JvmOverloads
public fun assertNotContainsMatchingIssue(
    forbiddenIssue: ValidationIssue,
    actualIssues: Iterable<ValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__ValidationIssueAssertsKt.assertNotContainsMatchingIssue(forbiddenIssue, actualIssues, message)

/**
 * Checks if a *flow* of validation messages does *not contain* a specific validation message.
 */
@JvmOverloads
public suspend fun assertNotContainsMatchingIssue(
    forbiddenIssue: ValidationIssue,
    actualIssues: Flow<ValidationIssue>,
    message: String? = null,
): Unit =
    TestUtils__ValidationIssueAssertsKt.assertNotContainsMatchingIssue(forbiddenIssue, actualIssues, message)

/**
 * Runs the [validation] within the [formSchema] using the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    formSchema: Schema<*>,
    validation: Validation<in T>,
    value: T,
    path: Path,
    dependencyValues: Map<String, Any?>,
    externalContexts: Map<String, Any?>,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(formSchema, validation, value, path, dependencyValues, externalContexts)

/**
 * Runs the [validation] within the [formSchema] using the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    formSchema: Schema<*>,
    validation: Validation<in T>,
    value: T,
    path: String,
    dependencyValues: Map<String, Any?>,
    externalContexts: Map<String, Any?>,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(formSchema, validation, value, path, dependencyValues, externalContexts)

/**
 * Runs the given [validation] for the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    validation: Validation<in T>,
    value: T,
    path: Path,
    dependencyValues: Map<String, Any?>,
    externalContexts: Map<String, Any?>,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(validation, value, path, dependencyValues, externalContexts)

/**
 * Runs the given [validation] for the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    validation: Validation<in T>,
    value: T,
    path: String,
    dependencyValues: Map<String, Any?>,
    externalContexts: Map<String, Any?>,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(validation, value, path, dependencyValues, externalContexts)

/**
 * Runs the [validation] within the [formSchema] using the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    formSchema: Schema<*>,
    validation: Validation<in T>,
    value: T,
    path: Path,
    dependencyValues: Map<String, Any?>,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(formSchema, validation, value, path, dependencyValues)

/**
 * Runs the [validation] within the [formSchema] using the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    formSchema: Schema<*>,
    validation: Validation<in T>,
    value: T,
    path: Path,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(formSchema, validation, value, path)

/**
 * Runs the [validation] within the [formSchema] using the specified [value].
 */
public fun <T> runValidation(formSchema: Schema<*>, validation: Validation<in T>, value: T): Flow<ValidationIssue> =
    TestUtils__ValidationRunnerKt.runValidation(formSchema, validation, value)

/**
 * Runs the [validation] within the [formSchema] using the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    formSchema: Schema<*>,
    validation: Validation<in T>,
    value: T,
    path: String,
    dependencyValues: Map<String, Any?>,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(formSchema, validation, value, path, dependencyValues)

/**
 * Runs the [validation] within the [formSchema] using the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    formSchema: Schema<*>,
    validation: Validation<in T>,
    value: T,
    path: String,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(formSchema, validation, value, path)

/**
 * Runs the [validation] for the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    validation: Validation<in T>,
    value: T,
    path: Path,
    dependencyValues: Map<String, Any?>,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(validation, value, path, dependencyValues)

/**
 * Runs the [validation] for the specified [value] at the specified [path].
 */
public fun <T> runValidation(validation: Validation<in T>, value: T, path: Path): Flow<ValidationIssue> =
    TestUtils__ValidationRunnerKt.runValidation(validation, value, path)

/**
 * Runs the [validation] for the specified [value].
 */
public fun <T> runValidation(validation: Validation<in T>, value: T): Flow<ValidationIssue> =
    TestUtils__ValidationRunnerKt.runValidation(validation, value)

/**
 * Runs the [validation] for the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    validation: Validation<in T>,
    value: T,
    path: String,
    dependencyValues: Map<String, Any?>,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(validation, value, path, dependencyValues)

/**
 * Runs the [validation] for the specified [value] at the specified [path].
 */
public fun <T> runValidation(
    validation: Validation<in T>,
    value: T,
    path: String,
): Flow<ValidationIssue> = TestUtils__ValidationRunnerKt.runValidation(validation, value, path)
