/*
 * Checks the stand-alone value utilities on a fresh Person for each test: has, get and getClone,
 * then set, reset and remove by path, and the refusals for paths the schema does not resolve or
 * values do not hold.
 */
package tech.elrator.kform

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import tech.elrator.kform.datatypes.tableOf
import tech.elrator.kform.schemas.Address
import tech.elrator.kform.schemas.Person
import tech.elrator.kform.schemas.personSchema

class FormUtilsValuesTest {
    private fun person() = Person(30, Address(1, 2)).apply {
        scores = arrayListOf(1, 2)
        rows = tableOf(5)
    }

    @Test
    fun readsAndWritesAPlainValue() = runTest {
        val p = person()
        // scores holds two elements, so index 1 exists and index 2 does not.
        assertTrue(has(personSchema, p, "/scores/1"))
        assertFalse(has(personSchema, p, "/scores/2"))
        assertEquals(2, get(personSchema, p, "/scores/1"))
        val clone = getClone(personSchema, p, "/address") as Address
        assertNotSame(p.address, clone)

        set(personSchema, p, "/address/zip", "9")
        // The string "9" is written as the int 9, while the clone keeps 2 because it is a separate
        // copy.
        assertEquals(9, p.address.zip)
        assertEquals(2, clone.zip)
        set(personSchema, p, "/scores/\$end", 3)
        set(personSchema, p, "/rows/\$end", 6)
        assertEquals(listOf(1, 2, 3), p.scores)
        assertEquals(listOf(5, 6), p.rows.values)

        // A wildcard sets every element of a list and every property of a class.
        set(personSchema, p, "/scores/*", 0)
        set(personSchema, p, "/address/*", 4)
        // The list wildcard covers all three scores, and the class wildcard covers both address
        // properties.
        assertEquals(listOf(0, 0, 0), p.scores)
        assertEquals(listOf(4, 4), listOf(p.address.street, p.address.zip))

        reset(personSchema, p, "/address/zip")
        assertEquals(0, p.address.zip)
        remove(personSchema, p, "/scores/0")
        remove(personSchema, p, "/rows/0")
        // remove shifts later elements down: [0, 0, 0] becomes [0, 0] and rows [5, 6] becomes [6].
        assertEquals(listOf(0, 0), p.scores)
        assertEquals(listOf(6), p.rows.values)
        reset(personSchema, p, "/rows")
        assertEquals(0, p.rows.size)
    }

    @Test
    fun rejectsPathsTheSchemaDoesNotResolve() = runTest {
        val p = person()
        // isValidPath consults only the schema, so index 7 is accepted although rows holds one
        // element.
        assertTrue(isValidPath(personSchema, "/rows/7"))
        assertFalse(isValidPath(personSchema, "/address/city"))
        assertFailsWith<InvalidPathException> { get(personSchema, p, "/address/city") }
        assertFailsWith<InvalidPathException> { set(personSchema, p, "/age/0", 1) }
        assertFailsWith<InvalidPathException> { valueInfo(personSchema, p, "/scores/x") }
        // "/*" matches the four properties, so it names no single schema.
        assertFailsWith<InvalidPathException> { schema(personSchema, "/*") }
        assertFailsWith<InvalidPathException> { remove(personSchema, p, "/address/zip") }
        assertFailsWith<AtPathException> { reset(personSchema, p, "/scores/\$end") }
        assertFailsWith<AtPathException> { set(personSchema, p, "/scores/5", 1) }
        // None of the failing calls changed the scores.
        assertEquals(listOf(1, 2), p.scores)
    }
}
