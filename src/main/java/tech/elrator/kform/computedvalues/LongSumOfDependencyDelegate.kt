/*
 * Reads a table dependency from the ComputedValueContext through dependencyOrNull, keyed by the
 * given key or else the property name, as a nullable table.
 */
package tech.elrator.kform.computedvalues

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.datatypes.Table

internal class LongSumOfDependencyDelegate(
    private val dependencyKey: String?,
) : ReadOnlyProperty<ComputedValueContext, Table<Any>?> {
    override fun getValue(thisRef: ComputedValueContext, property: KProperty<*>): Table<Any>? =
        thisRef.dependencyOrNull(dependencyKey ?: property.name)
}
