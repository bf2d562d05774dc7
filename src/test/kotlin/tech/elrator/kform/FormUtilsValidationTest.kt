/*
 * Tests the stand-alone form utilities on a Booking value, with no manager. validate and isValid
 * run the schema's own validations, with an optional map of external contexts, while
 * validateExternally runs validations given per path instead. A validation that throws raises
 * ValidationFailureException, and the future-returning variants report their results and errors
 * through the future.
 */
package tech.elrator.kform

import java.util.concurrent.ExecutionException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import tech.elrator.kform.schemas.ClassSchema
import tech.elrator.kform.schemas.IntSchema
import tech.elrator.kform.validations.Max
import tech.elrator.kform.validations.Min

class Booking(var guests: Int = 1, var rooms: Int = 1)

/** A room for every two guests: depends on the sibling field. */
class EnoughRooms : Validation<Int>() {
    private val ValidationContext.guests: Int by dependency("../guests")

    override fun ValidationContext.validate(): Flow<ValidationIssue> = flow {
        // One room covers two guests: 2 rooms for 5 guests gives 4 < 5 and fails, while 3 rooms
        // gives 6 and passes.
        if (value * 2 < guests) emit(ValidationError("tooFewRooms"))
    }
}

/** Reads the guest limit from an external context, when there is one. */
class GuestLimit : Validation<Int>() {
    private val ValidationContext.limit: Int? by externalContextOrNull()

    override fun ValidationContext.validate(): Flow<ValidationIssue> = flow {
        // Reads the context once into a local so the null check and comparison use the same value.
        val max = limit
        if (max != null && value > max) emit(ValidationError("overLimit"))
    }
}

val bookingSchema = ClassSchema<Booking> {
    Booking::guests { IntSchema(GuestLimit()) }
    Booking::rooms { IntSchema(EnoughRooms()) }
}

class FormUtilsValidationTest {
    private fun Flow<LocatedValidationIssue>.described() = map { "${it.path} ${it.code}" }

    @Test
    fun validatesWithASiblingDependencyAndAnExternalContext() = runTest {
        val b = Booking(guests = 5, rooms = 2)
        // Without a limit only /rooms fails, and its issue lists /guests as a dependency.
        assertEquals(listOf(LocatedValidationError("/rooms", "tooFewRooms", listOf("/guests"))), validate(bookingSchema, b).toList())
        val withLimit = validate(bookingSchema, b, mapOf("limit" to 4)).toList()
        // With limit 4, 5 guests also fail; the /guests issue comes first and records the context
        // it read.
        assertEquals(listOf("/guests overLimit", "/rooms tooFewRooms"), withLimit.map { "${it.path} ${it.code}" })
        assertEquals(setOf("limit"), withLimit[0].externalContextDependencies)
        assertFalse(isValid(bookingSchema, b))
        b.rooms = 3
        assertTrue(isValid(bookingSchema, b))
        // 3 rooms now pass, but the limit still flags the guests.
        assertFalse(isValid(bookingSchema, b, mapOf("limit" to 4)))
        // A dependency that no schema matches is refused before anything runs.
        val onColour = object : Validation<Int>() {
            // Even the null-tolerant dependency must name a schema; Booking has no colour, so
            // validate throws InvalidPathException before running.
            private val ValidationContext.colour: Int? by dependencyOrNull("../colour")
            override fun ValidationContext.validate(): Flow<ValidationIssue> = flow { colour }
        }
        assertFailsWith<InvalidPathException> { validate(ClassSchema<Booking> { Booking::rooms { IntSchema(onColour) } }, b) }
    }

    @Test
    fun validatesExternallyWhereWarningsDoNotInvalidate() = runTest {
        val b = Booking(guests = 5, rooms = 3)
        // Keys may be strings or AbsolutePath values; Max(4) gives an error and Min(4) a warning.
        val external = mapOf<Any, Iterable<Validation<*>>>(
            "/guests" to listOf(Max(4)),
            AbsolutePath("/rooms") to listOf(Min(4, severity = ValidationIssueSeverity.Warning)),
        )
        // The schema's own validations do not run.
        assertEquals(listOf("/guests rangeOverflow", "/rooms rangeUnderflow"), validateExternally(bookingSchema, b, external).described().toList())
        // The path argument restricts the run to the validations at /rooms.
        assertEquals(listOf("/rooms rangeUnderflow"), validateExternally(bookingSchema, b, "/rooms", external).described().toList())
        assertFalse(isValidExternally(bookingSchema, b, external))
        b.guests = 4
        // With 4 guests only the warning on /rooms remains, and warnings do not make the value
        // invalid.
        assertTrue(isValidExternally(bookingSchema, b, external))
        // Their keys must name a schema.
        assertFailsWith<InvalidPathException> {
            validateExternally(bookingSchema, b, mapOf<Any, Iterable<Validation<*>>>("/colour" to listOf(Min(1))))
        }
    }

    @Test
    fun aThrowingValidationSurfacesAsValidationFailureException() = runTest {
        val inFlow = object : Validation<Int>() {
            override fun ValidationContext.validate(): Flow<ValidationIssue> = flow { error("boom") }
        }
        val early = object : Validation<Int>() {
            // early throws while building the flow, inFlow only while it is collected; both
            // surface as ValidationFailureException carrying the path and the original cause.
            override fun ValidationContext.validate(): Flow<ValidationIssue> = error("boom")
        }
        for (validation in listOf(inFlow, early)) {
            val ex = assertFailsWith<ValidationFailureException> {
                validateExternally(bookingSchema, Booking(), mapOf<Any, Iterable<Validation<*>>>("/rooms" to listOf(validation))).toList()
            }
            assertEquals(AbsolutePath("/rooms"), ex.path)
            assertEquals("boom", ex.cause?.message)
        }
    }

    @Test
    fun asyncFormUtilsCompleteTheirFutures() {
        val b = Booking(guests = 5, rooms = 2)
        assertEquals(listOf("/rooms"), validateAsync(bookingSchema, b, "/**").get().map { "${it.path}" })
        assertFalse(isValidAsync(bookingSchema, b, "/rooms").get())
        val ex = assertFailsWith<ExecutionException> { getAsync(bookingSchema, b, "/*").get() }
        assertIs<InvalidPathException>(ex.cause)
    }
}
