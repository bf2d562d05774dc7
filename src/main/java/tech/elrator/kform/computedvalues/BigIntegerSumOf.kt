/*
 * Sums one column of a table into a BigInteger: the sum depends on the whole table, visits the
 * value at the column path inside each row, and converts each value before adding it, so any cell
 * change recomputes the total.
 */
package tech.elrator.kform.computedvalues

import org.gciatto.kt.math.BigInteger
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.Path
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.valueInfo

@PublishedApi
internal open class BigIntegerSumOf(
    override val tablePath: Path,
    override val columnPath: Path,
) : ComputedValue<BigInteger>(), SumOf<BigInteger> {
    /** Depends on the whole table, so a change of any cell recomputes the sum. */
    private val ComputedValueContext.table: Table<Any>? by dependencyOrNull(tablePath + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "SumOf($tablePath, $columnPath)"

    override suspend fun ComputedValueContext.compute(): BigInteger {
        var sum = BigInteger.ZERO
        // Path.CHILDREN + columnPath reaches the column value in every row; the table itself may
        // be null, since it is read through dependencyOrNull.
        valueInfo(dependencySchema("table"), table, Path.CHILDREN + columnPath).collect { info ->
            sum += info.value.toBigInteger()
        }
        return sum
    }

    private fun Any?.toBigInteger(): BigInteger = when (this) {
        // A null cell counts as zero, so cells 3, null and 4 sum to 7; any type not listed here,
        // such as Double, throws.
        null -> BigInteger.ZERO
        is BigInteger -> this
        is Long -> BigInteger.of(this)
        is Int -> BigInteger.of(this)
        is Short -> BigInteger.of(this.toInt())
        is Byte -> BigInteger.of(this.toInt())
        else -> error("Cannot convert value '$this' to BigInteger.")
    }
}
