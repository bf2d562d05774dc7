/*
 * Ties dependency registration to property delegation for IntSumOf's table. provideDelegate
 * records the entry when the delegate is created, then returns an IntSumOfDependencyDelegate that
 * reads under the same key.
 */
package tech.elrator.kform.computedvalues

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.typeOf
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.DependencyInfo
import tech.elrator.kform.Path
import tech.elrator.kform.datatypes.Table

// Registers the table as an optional dependency and returns a delegate reading it from the context.
internal class IntSumOfDependencyProvider(
    private val dependencyKey: String?,
    private val path: Path,
) : PropertyDelegateProvider<ComputedValue<*>, ReadOnlyProperty<ComputedValueContext, Table<Any>?>> {
    /**
     * The dependencies map is cast to mutable and given the path with a nullable table type. The
     * key falls back to the property name, and a repeated key replaces the earlier entry.
     */
    override fun provideDelegate(
        thisRef: ComputedValue<*>,
        property: KProperty<*>
    ): ReadOnlyProperty<ComputedValueContext, Table<Any>?> {
        (thisRef.dependencies as MutableMap<String, DependencyInfo>)[dependencyKey ?: property.name] =
            DependencyInfo(path, typeOf<Table<Any>?>())
        // Passing the same dependencyKey keeps the read key equal to the registered one.
        return IntSumOfDependencyDelegate(dependencyKey)
    }
}
