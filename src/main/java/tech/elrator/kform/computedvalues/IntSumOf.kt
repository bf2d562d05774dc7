/*
 * Computes the Int total of one column across a table's rows. IntSumOfDependencyProvider declares
 * the table as a dependency, and compute reads it back through the table extension property.
 */
package tech.elrator.kform.computedvalues

import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.valueInfo
import tech.elrator.kform.Path
import tech.elrator.kform.datatypes.Table

@PublishedApi
internal open class IntSumOf(
    override val tablePath: Path,
    override val columnPath: Path,
) : ComputedValue<Int>(), SumOf<Int> {
    /**
     * With a null key the dependency is named after this property, "table", which must match the
     * dependencySchema("table") lookup in compute.
     */
    private val ComputedValueContext.table: Table<Any>? by IntSumOfDependencyProvider(null, tablePath + AbsolutePathFragment.RecursiveWildcard)


    override fun toString() = "SumOf($tablePath, $columnPath)"

    override suspend fun ComputedValueContext.compute(): Int {
        var sum: Int = 0
        // Null cells add 0 and toInt truncates, so 2, null and 3.9 give 5. A non-numeric value
        // fails the cast, and Int addition wraps on overflow.
        valueInfo(dependencySchema("table"), table, Path.CHILDREN + columnPath).collect {
            sum += (it.value as Number?)?.toInt() ?: 0
        }
        return sum
    }
}
