/*
 * Computes the BigDecimal sum of one column across the rows of a table dependency. Each child of
 * the table is visited at columnPath, its value is converted to BigDecimal and added to a zero
 * built from this value's schema validations, so the result starts at the preferred scale.
 */
package tech.elrator.kform.computedvalues

import org.gciatto.kt.math.BigDecimal
import org.gciatto.kt.math.BigInteger
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.Path
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.schemas.BigDecimalSchema
import tech.elrator.kform.valueInfo

@PublishedApi
internal open class BigDecimalSumOf(
    override val tablePath: Path,
    override val columnPath: Path,
) : ComputedValue<BigDecimal>(), SumOf<BigDecimal> {
    /**
     * Depending on tablePath plus the recursive wildcard covers the table's nested values, not
     * only the table node; the table is null when absent.
     */
    private val ComputedValueContext.table: Table<Any>? by dependencyOrNull(tablePath + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "SumOf($tablePath, $columnPath)"

    override suspend fun ComputedValueContext.compute(): BigDecimal {
        var sum = BigDecimalSchema.zeroOfPreferredScale(schema.validations)
        valueInfo(dependencySchema("table"), table, Path.CHILDREN + columnPath).collect { info ->
            sum += info.value.toBigDecimal()
        }
        return sum
    }

    /**
     * Null counts as zero; Double and Float go through their string form, so 0.1 becomes exactly
     * 0.1 rather than its binary expansion; any other type throws.
     */
    private fun Any?.toBigDecimal(): BigDecimal = when (this) {
        null -> BigDecimal.ZERO
        is BigDecimal -> this
        is BigInteger -> BigDecimal.of(this)
        is Long -> BigDecimal.of(this)
        is Double -> BigDecimal.of(this.toString())
        is Float -> BigDecimal.of(this.toString())
        is Int -> BigDecimal.of(this)
        is Short -> BigDecimal.of(this.toInt())
        is Byte -> BigDecimal.of(this.toInt())
        else -> error("Cannot convert value '$this' to BigDecimal.")
    }
}
