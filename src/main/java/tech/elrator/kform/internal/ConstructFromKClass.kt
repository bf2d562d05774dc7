package tech.elrator.kform.internal

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible

/**
 * Builds an instance of [kClass] from [childValues], keyed by property name. The primary
 * constructor (or else one with only optional parameters) receives the values named after its
 * parameters; every other property of [childProps] is then set on the new instance.
 */
internal fun <T : Any> constructFromKClass(
    kClass: KClass<T>,
    childValues: Map<String, Any?>,
    childProps: Map<String, KMutableProperty1<T, Any?>>,
): T {
    val constructor = kClass.primaryConstructor
        ?: kClass.constructors.firstOrNull { c -> c.parameters.all { it.isOptional } }
        ?: throw IllegalArgumentException("Class '${kClass.simpleName}' has no usable constructor.")
    constructor.isAccessible = true
    val args = LinkedHashMap<KParameter, Any?>()
    for (param in constructor.parameters) {
        if (param.name != null && childValues.containsKey(param.name)) {
            args[param] = childValues[param.name]
        } else {
            // Optional parameters without a value keep their defaults.
            require(param.isOptional) {
                "No value for constructor parameter '${param.name}' of class '${kClass.simpleName}'."
            }
        }
    }
    val obj = constructor.callBy(args)
    val consumed = args.keys.mapTo(HashSet()) { it.name }
    for ((name, prop) in childProps) {
        if (name !in consumed) prop.set(obj, childValues[name])
    }
    return obj
}
