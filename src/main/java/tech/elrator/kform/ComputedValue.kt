/*
 * Base for form values derived from other values. A subclass declares delegated properties with
 * dependency, dependencyOrNull, externalContext or externalContextOrNull, and each delegate
 * records its path and type in dependencies, or its name in externalContextDependencies, when the
 * property is initialized. Both collections are therefore complete once construction ends. When a
 * property is read, its delegate looks up the same key on the ComputedValueContext.
 */
package tech.elrator.kform

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.typeOf

/**
 * Represents a computed value within a form.
 *
 * @param T The type of the computed value.
 */
public abstract class ComputedValue<T> : Computation {
    /** Convenience property to access the schema from within compute(). */
    protected inline val ComputedValueContext.schema: Schema<T>
        get() = schema()

    /**
     * Named apart from the plain overload below, which has the same JVM signature once the reified
     * type is erased. This cast relies on the default HashMap; an override returning a read-only
     * map would make it fail.
     */
    @JvmName("reifiedAddDependency")
    protected inline fun <reified TDependency> addDependency(dependencyKey: String, path: Path) {
        (dependencies as MutableMap<String, DependencyInfo>)[dependencyKey] =
            DependencyInfo(path, typeOf<TDependency>())
    }

    /**
     * Records the type as Any? for callers without a reified type. Reusing a key replaces the
     * earlier path and type in the map.
     */
    protected fun addDependency(dependencyKey: String, path: Path) {
        addDependency<Any?>(dependencyKey, path)
    }

    @JvmName("reifiedAddDependency")
    protected inline fun <reified TDependency> addDependency(dependencyKey: String, path: String) {
        addDependency<TDependency>(dependencyKey, Path(path))
    }

    protected fun addDependency(dependencyKey: String, path: String) {
        addDependency<Any?>(dependencyKey, path)
    }

    /**
     * Names go into a set, so declaring the same external context twice keeps one entry.
     */
    protected fun addExternalContextDependency(externalContextName: String) {
        (externalContextDependencies as MutableSet<String>).add(externalContextName)
    }

    /**
     * The key defaults to the property name. For a property named total with no dependencyKey,
     * "total" is registered at initialization, and the same "total" is later looked up on the
     * context.
     */
    protected inline fun <reified TDependency> dependencyOrNull(path: Path, dependencyKey: String? = null): PropertyDelegateProvider<ComputedValue<out T>, ReadOnlyProperty<ComputedValueContext, TDependency?>> {
        return PropertyDelegateProvider { computedValue, property ->
            computedValue.addDependency<TDependency>(dependencyKey ?: property.name, path)
            ReadOnlyProperty { ctx, prop ->
                ctx.dependencyOrNull<TDependency>(dependencyKey ?: prop.name)
            }
        }
    }

    protected inline fun <reified TDependency> dependencyOrNull(path: String, dependencyKey: String? = null): PropertyDelegateProvider<ComputedValue<out T>, ReadOnlyProperty<ComputedValueContext, TDependency?>> {
        return dependencyOrNull<TDependency>(Path(path), dependencyKey)
    }

    /**
     * Registers the same way as dependencyOrNull, but reads through the context's dependency, so
     * the result type is non-null.
     */
    protected inline fun <reified TDependency> dependency(path: Path, dependencyKey: String? = null): PropertyDelegateProvider<ComputedValue<out T>, ReadOnlyProperty<ComputedValueContext, TDependency>> {
        return PropertyDelegateProvider { computedValue, property ->
            computedValue.addDependency<TDependency>(dependencyKey ?: property.name, path)
            ReadOnlyProperty { ctx, prop ->
                ctx.dependency<TDependency>(dependencyKey ?: prop.name)
            }
        }
    }

    protected inline fun <reified TDependency> dependency(path: String, dependencyKey: String? = null): PropertyDelegateProvider<ComputedValue<out T>, ReadOnlyProperty<ComputedValueContext, TDependency>> {
        return dependency<TDependency>(Path(path), dependencyKey)
    }

    /**
     * Not inline, so TContext is not reified: only the context name is registered, and the type
     * argument is just passed on to the lookup.
     */
    protected fun <TContext> externalContextOrNull(externalContextName: String? = null): PropertyDelegateProvider<ComputedValue<out T?>, ReadOnlyProperty<ComputedValueContext, TContext?>> {
        return PropertyDelegateProvider { thisRef, property ->
            val contextName: String = externalContextName ?: property.name
            thisRef.addExternalContextDependency(contextName)
            ReadOnlyProperty { ctx, prop ->
                ctx.externalContextOrNull<TContext?>(externalContextName ?: prop.name)
            }
        }
    }

    protected fun <TContext> externalContext(externalContextName: String? = null): PropertyDelegateProvider<ComputedValue<out T?>, ReadOnlyProperty<ComputedValueContext, TContext>> {
        return PropertyDelegateProvider { thisRef, property ->
            val contextName: String = externalContextName ?: property.name
            thisRef.addExternalContextDependency(contextName)
            ReadOnlyProperty { ctx, prop ->
                ctx.externalContext<TContext>(externalContextName ?: prop.name)
            }
        }
    }

    /**
     * The context is the receiver here, so the schema property and the delegated properties
     * resolve against it.
     */
    public abstract suspend fun ComputedValueContext.compute(): T

    /**
     * Uses the default Object text when the class has no simple name, as with anonymous objects.
     */
    override public fun toString(): String {
        return this::class.simpleName ?: super.toString()
    }

    /**
     * Base-class fields are initialized before subclass properties, so this map already exists
     * when a subclass's delegates register into it.
     */
    public open override val dependencies: Map<String, DependencyInfo> = HashMap<String, DependencyInfo>()

    public open override val externalContextDependencies: Set<String> = HashSet<String>()
}
