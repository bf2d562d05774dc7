package tech.elrator.kform

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.typeOf
import kotlinx.coroutines.flow.Flow

/**
 * Base class for all validations.
 *
 * Supports declaring dependencies on other values in the form, and on external context.
 *
 * @param T The type of value being validated.
 */
public abstract class Validation<T> : Computation {

    /**
     * Exposed read-only, but the addDependency overloads cast it back to a mutable map and write
     * into it. Registering the same key twice keeps only the last path and type.
     */
    override val dependencies: Map<String, DependencyInfo> = hashMapOf()

    public open val dependsOnDescendants: Boolean = false

    /**
     * Also cast back to a mutable set when adding. A repeated name is stored once.
     */
    override val externalContextDependencies: Set<String> = hashSetOf()

    /** Convenience property to access the schema from within validate(). */
    protected inline val ValidationContext.schema: Schema<T>
        get() = schema()

    /** Convenience property to access the current value from within validate(). */
    protected inline val ValidationContext.value: T
        get() = value()

    /**
     * Adds a dependency on a value at a specific path, automatically inferring the type from
     * the reified type parameter.
     *
     * @param TDependency The type of the dependency value.
     * @param dependencyKey Unique key for this dependency.
     * @param path The path to the dependency.
     */
    @JvmName("reifiedAddDependency")
    protected inline fun <reified TDependency> addDependency(dependencyKey: String, path: Path) {
        // typeOf keeps nullability and generic arguments (for example List<String>?), so the
        // stored type is exact, not erased.
        (dependencies as MutableMap<String, DependencyInfo>)[dependencyKey] =
            DependencyInfo(path, typeOf<TDependency>())
    }

    /**
     * Adds a dependency on a value at a specific path, with the type `Any?`.
     *
     * @param dependencyKey Unique key for this dependency.
     * @param path The path to the dependency.
     */
    protected fun addDependency(dependencyKey: String, path: Path) {
        // Registers the dependency with the type Any?, so any value, including null, matches.
        addDependency<Any?>(dependencyKey, path)
    }

    /**
     * Adds a dependency on a value at a specific path (string), automatically inferring the type
     * from the reified type parameter.
     *
     * @param TDependency The type of the dependency value.
     * @param dependencyKey Unique key for this dependency.
     * @param path The path to the dependency, as a String.
     */
    @JvmName("reifiedAddDependency")
    protected inline fun <reified TDependency> addDependency(dependencyKey: String, path: String) {
        addDependency<TDependency>(dependencyKey, Path(path))
    }

    /**
     * Adds a dependency on a value at a specific path (string), with the type `Any?`.
     *
     * @param dependencyKey Unique key for this dependency.
     * @param path The path to the dependency, as a String.
     */
    protected fun addDependency(dependencyKey: String, path: String) {
        addDependency<Any?>(dependencyKey, path)
    }

    /**
     * Adds a dependency on external context by name.
     *
     * @param externalContextName Name of the external context.
     */
    protected fun addExternalContextDependency(externalContextName: String) {
        (externalContextDependencies as MutableSet<String>).add(externalContextName)
    }

    /**
     * Delegated property to declare and resolve a dependency on another value by [Path].
     *
     * **Example:**
     * ```kotlin
     * val refValue by dependencyOrNull<String>("#/otherField")
     * ```
     *
     * @param TDependency The type of the dependency value.
     * @param path The path to the dependency.
     * @param dependencyKey Optional explicit key name; defaults to the property name.
     * @return A delegate provider that captures the provided dependency declaration.
     */
    protected inline fun <reified TDependency> dependencyOrNull(
        path: Path,
        dependencyKey: String? = null
    ): PropertyDelegateProvider<Validation<in T>, ReadOnlyProperty<ValidationContext, TDependency?>> {
        // This runs once per delegated property when the owning instance is constructed, so the
        // dependency is registered before validate() is ever called. The key defaults to the
        // property name, so renaming the property changes the key.
        return PropertyDelegateProvider { thisRef, property ->
            val key = dependencyKey ?: property.name
            thisRef.addDependency<TDependency>(key, path)
            // The value is looked up in the ValidationContext given at read time and never cached,
            // so each validation run sees its own value. The key is recomputed from the same
            // property, so it matches the registered one.
            ReadOnlyProperty { ctx, prop ->
                ctx.dependencyOrNull(dependencyKey ?: prop.name)
            }
        }
    }

    /**
     * Delegated property to declare and resolve a dependency on another value by path string.
     *
     * @param TDependency The type of the dependency value.
     * @param path The path to the dependency, as a String.
     * @param dependencyKey Optional explicit key name; defaults to the property name.
     */
    protected inline fun <reified TDependency> dependencyOrNull(
        path: String,
        dependencyKey: String? = null
    ): PropertyDelegateProvider<Validation<in T>, ReadOnlyProperty<ValidationContext, TDependency?>> {
        // Registers the nullable form of the type, so a missing or null value is declared as
        // acceptable.
        return dependencyOrNull<TDependency?>(Path(path), dependencyKey)
    }

    /**
     * Delegated property to resolve a dependency on another value by [Path].
     *
     * @param TDependency The type of the dependency value.
     * @param path The path to the dependency.
     * @param dependencyKey Optional explicit key name; defaults to the property name.
     * @return A delegate provider that captures the provided dependency declaration.
     */
    protected inline fun <reified TDependency> dependency(
        path: Path,
        dependencyKey: String? = null
    ): PropertyDelegateProvider<Validation<in T>, ReadOnlyProperty<ValidationContext, TDependency>> {
        // Same registration and lookup scheme as dependencyOrNull, but the read goes through
        // ctx.dependency instead of the nullable lookup.
        return PropertyDelegateProvider { thisRef, property ->
            val key = dependencyKey ?: property.name
            thisRef.addDependency<TDependency>(key, path)
            ReadOnlyProperty { ctx, prop ->
                ctx.dependency<TDependency>(dependencyKey ?: prop.name)
            }
        }
    }

    /**
     * Delegated property to resolve a dependency on another value by path string.
     *
     * @param TDependency The type of the dependency value.
     * @param path The path to the dependency, as a String.
     * @param dependencyKey Optional explicit key name; defaults to the property name.
     */
    protected inline fun <reified TDependency> dependency(
        path: String,
        dependencyKey: String? = null
    ): PropertyDelegateProvider<Validation<in T>, ReadOnlyProperty<ValidationContext, TDependency>> {
        // TDependency is inferred from the expected return type.
        return dependency(Path(path), dependencyKey)
    }

    /**
     * Delegated property to resolve an external context dependency.
     *
     * @param TContext The type of the external context value.
     * @param externalContextName Optional explicit key name; defaults to the property name.
     * @return A delegate provider returning the external context value or null if missing.
     */
    protected fun <TContext> externalContextOrNull(
        externalContextName: String? = null
    ): PropertyDelegateProvider<Validation<in T>, ReadOnlyProperty<ValidationContext, TContext?>> {
        // Only the name is recorded; no type is registered for external context.
        return PropertyDelegateProvider { thisRef, property ->
            val key = externalContextName ?: property.name
            thisRef.addExternalContextDependency(key)
            // TContext is erased, so a value of the wrong type fails only where it is used, not here.
            ReadOnlyProperty { ctx, prop ->
                ctx.externalContextOrNull(externalContextName ?: prop.name)
            }
        }
    }

    /**
     * Delegated property to resolve an external context dependency.
     *
     * @param TContext The type of the external context value.
     * @param externalContextName Optional explicit key name; defaults to the property name.
     * @return A delegate provider returning the external context value.
     */
    protected fun <TContext> externalContext(
        externalContextName: String? = null
    ): PropertyDelegateProvider<Validation<in T>, ReadOnlyProperty<ValidationContext, TContext>> {
        return PropertyDelegateProvider { thisRef, property ->
            val key = externalContextName ?: property.name
            thisRef.addExternalContextDependency(key)
            ReadOnlyProperty { ctx, prop ->
                ctx.externalContext(externalContextName ?: prop.name)
            }
        }
    }

    /**
     * Core validation logic. Must be implemented by subclasses.
     *
     * Within this method, use [schema] and [value] convenience properties to access the context.
     *
     * @return A flow of [ValidationIssue]s representing validation errors.
     */
    public abstract fun ValidationContext.validate(): Flow<ValidationIssue>

    /**
     * simpleName is null for anonymous classes, so those fall back to the default Object
     * representation.
     */
    override fun toString(): String {
        return this::class.simpleName ?: super.toString()
    }
}
