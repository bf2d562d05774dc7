package tech.elrator.kform.schemas

import kotlin.reflect.KMutableProperty1
import tech.elrator.kform.Schema

/**
 * A property of a class value together with the schema of its value.
 */
internal class ChildPropSchema<T>(
    val property: KMutableProperty1<T, Any?>,
    val schema: Schema<Any?>,
)
