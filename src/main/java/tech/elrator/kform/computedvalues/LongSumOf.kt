/*
 * Computes the Long total of one column across a table's rows. LongSumOfDependencyProvider
 * declares the table as a dependency, and compute reads it back through the table extension
 * property.
 */
package tech.elrator.kform.computedvalues

import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.valueInfo
import tech.elrator.kform.Path
import tech.elrator.kform.datatypes.Table

@PublishedApi
internal open class LongSumOf(
    override val tablePath: Path,
    override val columnPath: Path,
) : ComputedValue<Long>(), SumOf<Long> {
    /**
     * With a null key the dependency is named after this property, "table", which must match the
     * dependencySchema("table") lookup in compute.
     */
    private val ComputedValueContext.table: Table<Any>? by LongSumOfDependencyProvider(null, tablePath + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "SumOf($tablePath, $columnPath)"

    override suspend fun ComputedValueContext.compute(): Long {
        var sum: Long = 0
        // Null cells add 0 and toLong truncates, so 2, null and 3.9 give 5. A non-numeric value
        // fails the cast, and Long addition wraps on overflow.
        valueInfo(dependencySchema("table"), table, Path.CHILDREN + columnPath).collect {
            sum += (it.value as Number?)?.toLong() ?: 0L
        }
        return sum
    }
}
