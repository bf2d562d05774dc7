/*
 * Checks that table rows are addressed by ids that stay fixed as rows are removed or added, while
 * indices shift. It also checks that tables built from maps keep the given ids and set nextId from
 * them.
 */
package tech.elrator.kform.datatypes

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class TableTest {
    @Test
    fun keepsRowIdsThroughChanges() {
        val table = tableOf("a", "b", "c")
        table.remove(1)
        assertEquals(listOf("a", "c"), table.values)
        // After id 1 is removed, the row with id 2 moves to index 1, and id 1 has neither an index
        // (-1) nor a value.
        assertEquals(1, table.indexOfId(2))
        assertEquals(-1, table.indexOfId(1))
        assertNull(table[1])
        // A removed id is never handed out again, even when it was the last one.
        table.remove(2)
        // nextId stays at 3 even though the highest id still present is now 0.
        assertEquals(3, table.nextId)
        // Setting at nextId appends a new row, while setting an existing id such as 0 replaces its
        // value in place.
        table[table.nextId] = "d"
        table[0] = "z"
        assertEquals(listOf(TableRow(0, "z"), TableRow(3, "d")), table.rows)
        // removeAt takes an index, not an id; here index 0 holds the row with id 0.
        table.removeAt(0)
        assertFalse(table.containsId(0))
        assertEquals(0, table.indexOfId(3))
        assertEquals("d", table[3])
    }

    @Test
    fun buildsTablesFromOtherValues() {
        val fromMap = toTable(mapOf(7 to "x", -2 to "y"))
        assertEquals(listOf(TableRow(7, "x"), TableRow(-2, "y")), fromMap.rows)
        // nextId is one past the highest given id, 7 + 1 = 8, and a negative id such as -2 is kept
        // as it is.
        assertEquals(8, fromMap.nextId)
        assertEquals(tableOf("p", "q"), toTable(listOf("p", "q")))
        assertEquals(tableOf("p", "q"), toTable(arrayOf("p", "q")))
        // Equality depends on the ids: both tables hold "p" then "q", but the map gives them ids 1
        // and 0, while tableOf gives 0 and 1.
        assertFalse(tableOf("p", "q") == toTable(mapOf(1 to "p", 0 to "q")))
    }
}
