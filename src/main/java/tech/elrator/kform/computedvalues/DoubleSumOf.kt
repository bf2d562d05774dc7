/*
 * Sums, as a Double, the values at columnPath in every row of the table at tablePath; depending on
 * the table with a trailing recursive wildcard recomputes the sum whenever any cell changes.
 */
package tech.elrator.kform.computedvalues

import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.Path
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.valueInfo

@PublishedApi
internal open class DoubleSumOf(
    override val tablePath: Path,
    override val columnPath: Path,
) : ComputedValue<Double>(), SumOf<Double> {
    /** Depends on the whole table, so a change of any cell recomputes the sum. */
    private val ComputedValueContext.table: Table<Any>? by dependencyOrNull(tablePath + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "SumOf($tablePath, $columnPath)"

    override suspend fun ComputedValueContext.compute(): Double {
        var sum = 0.0
        // Visits each row's value at columnPath; a non-null cell that is not a Number fails the
        // cast. For example, cells 1, null and 2.5 give 3.5.
        valueInfo(dependencySchema("table"), table, Path.CHILDREN + columnPath).collect {
            // Null cells add 0.
            sum += (it.value as Number?)?.toDouble() ?: 0.0
        }
        return sum
    }
}
