/*
 * Checks that SumOf adds up one column of a table for each supported number type, by reading the
 * sum from a MatchesComputedValue on the total. The helper runs that validation once at /total
 * with the string "none" as the value and the rows given as the "table" dependency, expects
 * exactly one issue, and returns the computed sum that issue carries as text in its data.
 */
package tech.elrator.kform.computedvalues

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.test.runTest
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.Path
import tech.elrator.kform.Validation
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.datatypes.tableOf
import tech.elrator.kform.schemas.AnySchema
import tech.elrator.kform.schemas.ClassSchema
import tech.elrator.kform.schemas.FloatSchema
import tech.elrator.kform.schemas.IntSchema
import tech.elrator.kform.schemas.TableSchema
import tech.elrator.kform.test.runValidation
import tech.elrator.kform.validations.MatchesComputedValue

/**
 * Row has an Int column and a Float column, so one table can be summed as whole numbers and as
 * decimals.
 */
class Row(var n: Int = 0, var x: Float = 0f)

/**
 * total is typed Any? and has an AnySchema, so it can hold the string that the helper passes as
 * the value that does not match the sum.
 */
class Sheet(var rows: Table<Row> = tableOf(), var total: Any? = null)

class SumOfTest {
    private val schema = ClassSchema<Sheet> {
        Sheet::rows { TableSchema { ClassSchema<Row> { Row::n { IntSchema() }; Row::x { FloatSchema() } } } }
        Sheet::total { AnySchema() }
    }

    /** The sum over [rows], as reported by a MatchesComputedValue on a total that does not match it. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun sum(sumOf: ComputedValue<*>, rows: Table<Row>): String? = runValidation(
        schema, MatchesComputedValue.create(sumOf) as Validation<Any?>, "none", "/total", mapOf("table" to rows),
    ).single().data["computedValue"]

    @Test
    fun sumsATableColumnInEachType() = runTest {
        val rows = tableOf(Row(1, 0.1f), Row(2, 0.2f))
        // Paths are relative to /total: "../rows" goes up to the sheet and into its table, and "n"
        // is read from each row.
        val n = Path("n")
        val table = Path("../rows")
        assertEquals("3", sum(SumOf.create<Int>(table, n), rows))
        assertEquals("3", sum(SumOf.create<Long>(table, n), rows))
        // Double keeps its decimal point in the text, so 1 + 2 prints as "3.0", while the
        // BigDecimal sum of the same Int cells prints as "3".
        assertEquals("3.0", sum(SumOf.create<Double>(table, n), rows))
        // The BigInteger case uses the overload that takes plain strings instead of Path values,
        // and gives the same result.
        assertEquals("3", sum(SumOf.create<org.gciatto.kt.math.BigInteger>("../rows", "n"), rows))
        assertEquals("3", sum(SumOf.create<org.gciatto.kt.math.BigDecimal>(table, n), rows))
        // Float cells are taken by their decimal text, not their binary expansion.
        assertEquals("0.3", sum(SumOf.create<org.gciatto.kt.math.BigDecimal>(table, Path("x")), rows))
        // An empty table sums to zero.
        assertEquals("0", sum(SumOf.create<Int>(table, n), tableOf()))
    }
}
