/*
 * Tests the helpers in tech.elrator.kform.test. runValidation runs one validation, taking
 * dependency values either from inside the validated value or from the caller. The assert
 * functions compare issues by partial match. Fits reads its dependency from inside the booking it
 * validates, while EnoughRooms is run at /rooms with guests supplied from outside.
 */
package tech.elrator.kform.test

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import tech.elrator.kform.Booking
import tech.elrator.kform.EnoughRooms
import tech.elrator.kform.LocatedValidationError
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationError
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationWarning
import tech.elrator.kform.bookingSchema

/** Validates a whole booking; its dependency lies inside the validated value. */
class Fits : Validation<Booking>() {
    /**
     * guests resolves inside the booking being validated, so runValidation can fill it in without
     * any dependencyValues.
     */
    private val ValidationContext.guests: Int by dependency("guests")

    override fun ValidationContext.validate(): Flow<ValidationIssue> = flow {
        // Two guests fit per room: Booking(5, 2) has 2 rooms for 5 guests, and 2 * 2 = 4 < 5 gives
        // tooFewRooms.
        if (value.rooms * 2 < guests) emit(ValidationError("tooFewRooms"))
    }
}

class TestUtilsTest {
    @Test
    fun runValidationTakesDependenciesFromInsideAndOutsideTheValue() = runTest {
        assertEquals(listOf(ValidationError("tooFewRooms")), runValidation(bookingSchema, Fits(), Booking(5, 2)).toList())
        // A provided value must agree with the one inside the validated value.
        assertFailsWith<IllegalArgumentException> {
            // The booking already holds 5 guests, so supplying 1 for the same dependency throws.
            runValidation(bookingSchema, Fits(), Booking(5, 2), dependencyValues = mapOf("guests" to 1)).toList()
        }
        // Only the rooms value is validated, so guests must come from dependencyValues: 2 rooms
        // for 5 guests fail, while 3 rooms give 6 places and pass.
        assertEquals(listOf(ValidationError("tooFewRooms")), runValidation(bookingSchema, EnoughRooms(), 2, "/rooms", mapOf("guests" to 5)).toList())
        assertEquals(emptyList(), runValidation(bookingSchema, EnoughRooms(), 3, "/rooms", mapOf("guests" to 5)).toList())
        // An unknown dependency name fails at the call itself, before the flow is collected.
        assertFailsWith<IllegalArgumentException> { runValidation(bookingSchema, EnoughRooms(), 2, "/rooms", mapOf("nope" to 5)) }
    }

    @Test
    fun assertFunctionsPassAndFail() = runTest {
        val actual = listOf(ValidationError("a", mapOf("x" to "1", "y" to "2")))
        // Matching is partial: expected data x=1 matches actual data that also has y=2, and the
        // actual issues may come as a Flow.
        assertMatchingIssues(listOf(ValidationError("a", mapOf("x" to "1"))), flowOf(*actual.toTypedArray()))
        assertContainsMatchingIssue(ValidationError("a"), actual)
        // Severity counts, so a warning does not match an error with the same code; the failure
        // message starts with the given context text.
        val failed = assertFailsWith<AssertionError> { assertMatchingIssues(listOf(ValidationWarning("a")), actual, "ctx") }
        assertEquals(true, failed.message?.startsWith("ctx. Expected issue <ValidationWarning(code=a)>"), failed.message)

        val located = listOf<LocatedValidationIssue>(LocatedValidationError("/a", "c", listOf("/b")))
        // Located issues match on path and code even when the actual issue lists a dependency that
        // the expected one leaves out.
        assertMatchingIssues(listOf<LocatedValidationIssue>(LocatedValidationError("/a", "c")), located)
        // An empty expected list fails against a non-empty actual list, so extra issues are not
        // ignored.
        assertFailsWith<AssertionError> { assertMatchingIssues(emptyList<LocatedValidationIssue>(), located) }
        assertFailsWith<AssertionError> { assertNotContainsMatchingIssue(LocatedValidationError("/a", "c"), located) }
    }

    @Test
    fun locatedIssueAssertsKeepTheirJavaNames() {
        // Reflection checks the JVM name of the located-issue overload: it must be reachable as
        // the static method assertMatchingLocatedIssues on the class TestUtils.
        val assertMatching = Class.forName("tech.elrator.kform.test.TestUtils")
            .getMethod("assertMatchingLocatedIssues", Iterable::class.java, Iterable::class.java)
        val located = listOf<LocatedValidationIssue>(LocatedValidationError("/a", "c"))
        assertMatching.invoke(null, located, located)
        // A failing assertion invoked through reflection arrives wrapped in
        // InvocationTargetException, with the AssertionError as its target.
        val failed = assertFailsWith<java.lang.reflect.InvocationTargetException> { assertMatching.invoke(null, located, emptyList<Any>()) }
        assertIs<AssertionError>(failed.targetException)
    }
}
