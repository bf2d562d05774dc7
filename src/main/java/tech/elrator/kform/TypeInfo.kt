/*
 * Describes a type by name, nullability, type arguments and a map of restrictions, and renders it
 * in Kotlin-like notation.
 */
package tech.elrator.kform

import kotlin.reflect.KClass

data class TypeInfo(
    val name: String,
    val nullable: Boolean = false,
    val arguments: List<TypeInfo> = emptyList(),
    val restrictions: Map<String, Any?> = emptyMap(),
) {
    /**
     * A null KClass, or one whose simpleName is null as for anonymous classes, is named
     * ANONYMOUS_CLASS_NAME.
     */
    constructor(kClass: KClass<*>?, nullable: Boolean = false, arguments: List<TypeInfo> = emptyList(), restrictions: Map<String, Any?> = emptyMap()) : this(
        name = kClass?.simpleName ?: ANONYMOUS_CLASS_NAME,
        nullable = nullable,
        arguments = arguments,
        restrictions = restrictions
    )

    /**
     * TypeInfo("Map", true, listOf(TypeInfo("String"), TypeInfo("Int", true))) renders as
     * Map<String, Int?>?; restrictions never appear.
     */
    override fun toString(): String {
        return StringBuilder().apply {
            append(name)
            if (arguments.isNotEmpty()) {
                append(arguments.joinToString(", ", "<", ">"))
            }
            if (nullable) {
                append("?")
            }
        }.toString()
    }

    companion object {
        const val ANONYMOUS_CLASS_NAME = "anonymous"
    }
}
