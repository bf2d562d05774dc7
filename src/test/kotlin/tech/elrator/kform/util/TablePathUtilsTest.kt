/*
 * Converts paths and issues between table row indices and row ids, for a table nested inside
 * another table. Each conversion walks the path against the schema and the given value. Each table
 * segment is swapped for the id at that index, or for the index of that id. Issues keep their
 * subclass and have their dependencies converted along with their path.
 */
package tech.elrator.kform.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.test.runTest
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.InvalidPathException
import tech.elrator.kform.LocatedValidationError
import tech.elrator.kform.LocatedValidationFailure
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.datatypes.tableOf
import tech.elrator.kform.datatypes.toTable
import tech.elrator.kform.schemas.ClassSchema
import tech.elrator.kform.schemas.IntSchema
import tech.elrator.kform.schemas.TableSchema

class SheetRow(var sub: Table<Int> = tableOf())
class Sheet(var rows: Table<SheetRow> = tableOf())

class TablePathUtilsTest {
    private val schema = ClassSchema<Sheet> {
        Sheet::rows { TableSchema { ClassSchema<SheetRow> { SheetRow::sub { TableSchema { IntSchema() } } } } }
    }

    // Ids differ from indices at both levels, and the inner tables differ per row.
    private val sheet = Sheet(
        toTable(mapOf(10 to SheetRow(toTable(mapOf(5 to 1))), 20 to SheetRow(toTable(mapOf(30 to 2, 40 to 3)))))
    )

    @Test
    fun convertsRowIndicesAndIdsInNestedTables() = runTest {
        // Index 1 of rows is id 20, and index 1 of that row's sub table is id 40.
        assertEquals(AbsolutePath("/rows/20/sub/40"), "/rows/1/sub/1".convertTableRowIndicesToIds(schema, sheet))
        assertEquals(AbsolutePath("/rows/1/sub/1"), "/rows/20/sub/40".convertTableRowIdsToIndices(schema, sheet))
        // Id 5 exists only in the first row's sub table, so it is not found under row 20, and the
        // exception points at the table where the lookup failed.
        val ex = assertFailsWith<InvalidPathException> { "/rows/20/sub/5".convertTableRowIdsToIndices(schema, sheet) }
        assertEquals(AbsolutePath("/rows/20/sub"), ex.atPath)
    }

    @Test
    fun convertsIssuesKeepingTheirType() = runTest {
        // In the first issue, /rows/1/sub/0 becomes /rows/20/sub/30 and its dependency /rows/0
        // becomes /rows/10.
        val issues = listOf(
            LocatedValidationError("/rows/1/sub/0", "e", listOf("/rows/0")),
            LocatedValidationFailure(AbsolutePath("/rows/0"), "f", data = mapOf("validation" to "V", "stackTrace" to "")),
        ).convertTableRowIndicesToIds(schema, sheet)
        assertEquals(AbsolutePath("/rows/20/sub/30"), issues[0].path)
        assertEquals(setOf(AbsolutePath("/rows/10")), issues[0].dependencies)
        assertIs<LocatedValidationFailure>(issues[1])
        assertEquals(AbsolutePath("/rows/10"), issues[1].path)
    }
}
