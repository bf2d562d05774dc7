package tech.elrator.kform.schemas

import kotlin.reflect.KMutableProperty1
import tech.elrator.kform.Schema

/**
 * Collects the schemas of the properties of [T] for [ClassSchema], e.g. `Person::age { IntSchema() }`.
 */
class ClassSchemaBuilder<T : Any> {
    // Declaration order drives init, clone, destroy and the initial value.
    private val schemas = LinkedHashMap<KMutableProperty1<T, *>, Schema<*>>()

    /** The schema of each property, in the order they were declared. */
    val childrenSchemas: Map<KMutableProperty1<T, *>, Schema<*>> get() = schemas

    /** Declares [schema] as the schema of this property. */
    operator fun <P> KMutableProperty1<T, P>.invoke(schema: () -> Schema<P>) {
        require(this !in schemas) { "Schema of property '$name' is already defined." }
        schemas[this] = schema()
    }
}
