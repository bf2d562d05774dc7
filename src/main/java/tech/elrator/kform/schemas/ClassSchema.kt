/*
 * Describes an object of type T as a schema whose children are its mutable properties, each with
 * its own subschema. The property map becomes a name-keyed, order-preserving lookup that drives
 * path resolution, child enumeration and the state container. Values are built by gathering child
 * values into a map and passing it to either the supplied construct function or
 * constructFromKClass. Lifecycle calls recurse into the child schemas: init and clone build a
 * fresh instance, change and set write through the properties into the existing instance, and
 * destroy handles the parent before its children.
 */
package tech.elrator.kform.schemas

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KType
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.ParentSchema
import tech.elrator.kform.ParentState
import tech.elrator.kform.Schema
import tech.elrator.kform.SchemaEventsBus
import tech.elrator.kform.SchemaInfo
import tech.elrator.kform.TypeInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.ValueEvent
import tech.elrator.kform.ValueInfo
import tech.elrator.kform.internal.constructFromKClass
import tech.elrator.kform.schemas.util.commonRestrictions

/**
 * Schema for a complex object.
 * All its properties have their own subschema to define their children's validations.
 */
open class ClassSchema<T: Any> @PublishedApi internal constructor(
    val kClass: KClass<T>,
    val childrenSchemas: Map<KMutableProperty1<T, *>, Schema<*>>,
    validations: Iterable<Validation<T>> = emptyList(),
    initialValue: T? = null,
    val construct: ((
        Map<String, Any?>,
        Map<String, KMutableProperty1<T, Any?>>
    ) -> T)? = null
) : ParentSchema<T> {
    /**
     * Restrictions come from the validations through commonRestrictions, so they are fixed at
     * construction.
     */
    override val typeInfo = TypeInfo(
        kClass,
        restrictions = commonRestrictions(validations),
    )

    /**
     * Property initialisers run in order, so typeInfo above has already iterated validations once
     * before this list copy is made.
     */
    override val validations = validations.toList()
    override val supportsConcurrentSets = true

    // Builds the info for each child.
    private val childrenInfoByName: Map<String, ChildPropSchema<T>> = run {
        // LinkedHashMap keeps the iteration order of childrenSchemas, which every later loop
        // follows; two properties with the same name would collide, the later one overwriting the
        // earlier.
        val map = LinkedHashMap<String, ChildPropSchema<T>>(childrenSchemas.size)
        for ((property, schema) in childrenSchemas) {
            // The casts erase each property's value type so all children can be handled uniformly
            // as Any?; agreement between a property and its schema is not checked here.
            @Suppress("UNCHECKED_CAST")
            map[property.name] = ChildPropSchema(
                property as KMutableProperty1<T, Any?>,
                schema as Schema<Any?>
            )
        }
        map
    }

    /**
     * Declared after childrenInfoByName because it reads that map during construction. With no
     * initial value given, one is built from each child schema's initialValue: for properties x
     * and y with child initial values 0 and "", newInstance receives {x=0, y=""} plus the matching
     * property map.
     */
    override val initialValue = initialValue ?: run {
        val childValues = LinkedHashMap<String, Any?>(childrenSchemas.size)
        val childProps = LinkedHashMap<String, KMutableProperty1<T, Any?>>(childrenSchemas.size)
        childrenInfoByName.forEach { (name: String, childInfo: ChildPropSchema<T>) ->
            childValues[name] = childInfo.schema.initialValue
            childProps[name] = childInfo.property
        }
        newInstance(childValues, childProps)
    }

    /**
     * True when the initial value is an instance of the type's class, so a supertype such as Any
     * also matches; a classifier that is not a KClass, such as a type parameter, gives false.
     */
    override fun assignableTo(type: KType): Boolean =
        (type.classifier as? KClass<*>)?.isInstance(initialValue) ?: false

    /**
     * Each property value is passed through its child schema's clone and a new instance is built
     * from the results; the input value is only read.
     */
    override suspend fun clone(value: T): T {
        val childValues = LinkedHashMap<String, Any?>(childrenSchemas.size)
        val childProps = LinkedHashMap<String, KMutableProperty1<T, Any?>>(childrenSchemas.size)

        childrenInfoByName.forEach { (name: String, childInfo: ChildPropSchema<T>) ->
            childValues[name] = childInfo.schema.clone(
                childInfo.property.get(value)
            )
            childProps[name] = childInfo.property
        }

        return newInstance(childValues, childProps)
    }

    /**
     * Only a plain Id naming a known property resolves here; a Wildcard is rejected even though
     * childrenSchemas accepts it.
     */
    override fun isValidChildSchemaFragment(fragment: AbsolutePathFragment) =
        fragment is AbsolutePathFragment.Id &&
        childrenInfoByName.containsKey(fragment.id)

    override fun childrenSchemas(
        path: AbsolutePath,
        queriedPath: AbsolutePath,
        fragment: AbsolutePathFragment
    ): Sequence<SchemaInfo<*>> = sequence {
        // A Wildcard yields every property, in declaration order, and a known Id that property;
        // other fragments yield nothing. The queried path keeps the concrete property id.
        for ((name, childInfo) in childrenInfoByName) {
            val id = AbsolutePathFragment.Id(name)
            if (fragment != AbsolutePathFragment.Wildcard && fragment != id) continue
            yield(
                SchemaInfo(
                    childInfo.schema,
                    path.append(id),
                    queriedPath.append(id)
                )
            )
        }
    }

    /**
     * Validity depends only on the schema, not on the value, because every instance has the same
     * properties.
     */
    override suspend fun isValidChildFragment(value: T, fragment: AbsolutePathFragment): Boolean =
        isValidChildSchemaFragment(fragment)

    override fun children(
        path: AbsolutePath,
        schemaPath: AbsolutePath,
        value: T,
        fragment: AbsolutePathFragment
    ): Flow<ValueInfo<Any?>> = flow {
        // A Wildcard emits every property, in declaration order, and an Id at most one child.
        // Other fragments and unknown names emit nothing.
        if (fragment is AbsolutePathFragment.Wildcard) {
            for ((name, childInfo) in childrenInfoByName) {
                val id = AbsolutePathFragment.Id(name)
                emit(ValueInfo(childInfo.property.get(value), childInfo.schema, path.append(id), schemaPath.append(id)))
            }
        } else if (fragment is AbsolutePathFragment.Id) {
            childrenInfoByName[fragment.id]?.let { childInfo ->
                emit(
                    ValueInfo(
                        childInfo.property.get(value),
                        childInfo.schema,
                        path.append(fragment),
                        schemaPath.append(fragment)
                    )
                )
            }
        }
    }

    /**
     * Builds a new instance rather than filling an existing one: each child is initialised from
     * the same-named property of fromValue, and its callback stores the result under that name for
     * newInstance.
     */
    override suspend fun init(
        path: AbsolutePath,
        fromValue: Any?,
        eventsBus: SchemaEventsBus,
        setValue: suspend (value: T) -> Unit,
    ) {
        // fromValue must be non-null; it is read through the properties of T, so it is expected to
        // be a T.
        check(fromValue != null) { "Cannot initialise value from '${fromValue}'." }
        val childValues = LinkedHashMap<String, Any?>(childrenSchemas.size)
        val childProps = LinkedHashMap<String, KMutableProperty1<T, Any?>>(childrenSchemas.size)
        childrenInfoByName.forEach { (name: String, childInfo: ChildPropSchema<T>) ->
            @Suppress("UNCHECKED_CAST")
            childInfo.schema.init(
                path.append(AbsolutePathFragment.Id(name)),
                (childInfo.property as KMutableProperty1<Any?, Any?>).get(fromValue),
                eventsBus,
            ) { childValue ->
                childValues[name] = childValue
            }
            childProps[name] = childInfo.property
        }
        // The parent is built, stored and announced only after every child has been initialised,
        // so the Init event carries the fully built instance.
        val newValue = newInstance(childValues, childProps)
        setValue(newValue)
        eventsBus.emit(
            ValueEvent.Init(newValue, path, this)
        )
    }

    /**
     * The casts let the properties read intoValue, which arrives untyped.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun change(
        path: AbsolutePath,
        value: T,
        intoValue: Any?,
        eventsBus: SchemaEventsBus,
        setValue: suspend (value: T) -> Unit,
    ) {
        check(intoValue != null) { "Cannot initialise value from '${intoValue}'." }
        // Unlike init, change reuses the existing instance: each child's callback writes its new
        // value back into the property. Once the coroutine is no longer active, the remaining
        // properties are skipped, yet setValue below still runs. For example, with properties a
        // and b and cancellation after a, a holds the new value and b keeps the old one.
        childrenInfoByName.forEach { (name: String, childInfo: ChildPropSchema<T>) ->
            if (currentCoroutineContext().isActive) {
                childInfo.schema.change(
                    path.append(AbsolutePathFragment.Id(name)),
                    childInfo.property.get(value),
                    (childInfo.property as KMutableProperty1<Any?, Any?>).get(intoValue),
                    eventsBus,
                ) { childValue ->
                    childInfo.property.set(value, childValue)
                }
            }
        }
        // The same instance is passed, now mutated in place; no parent-level event is emitted
        // here.
        setValue(
            value
        )
    }

    /**
     * The parent is removed and its Destroy event emitted first, then each child is destroyed in
     * declaration order with a no-op removeValue callback.
     */
    override suspend fun destroy(
        path: AbsolutePath,
        value: T,
        eventsBus: SchemaEventsBus,
        removeValue: suspend (value: T) -> Unit,
    ) {
        removeValue(value)
        eventsBus.emit(
            ValueEvent.Destroy(value, path, this)
        )
        childrenInfoByName.forEach { (name: String, childInfo: ChildPropSchema<T>) ->
            childInfo.schema.destroy(
                path.append(AbsolutePathFragment.Id(name)),
                childInfo.property.get(value),
                eventsBus,
            ) {}
        }
    }

    /**
     * Setting is allowed exactly where a child can be addressed: an Id naming a known property.
     */
    override suspend fun isValidSetFragment(
        value: T,
        fragment: AbsolutePathFragment
    ) = isValidChildFragment(value, fragment)

    /**
     * Expects a fragment accepted by isValidSetFragment; any other fragment type fails the cast,
     * and an unknown name raises IllegalStateException through error. The child's change callback
     * writes straight into the property, so the parent instance is mutated in place without a
     * parent setValue.
     */
    override suspend fun set(
        path: AbsolutePath,
        value: T,
        fragment: AbsolutePathFragment,
        childValue: Any?,
        eventsBus: SchemaEventsBus
    ) {
        val childInfo = childrenInfoByName[(fragment as AbsolutePathFragment.Id).id]
            ?: error("Invalid fragment '${fragment}'.")
        childInfo.schema.change(
            path.append(fragment),
            childInfo.property.get(value),
            childValue,
            eventsBus,
        ) {
            childInfo.property.set(
                value,
                it
            )
        }
    }

    /**
     * One entry per property name, mapped to its schema, in declaration order.
     */
    override fun childrenStatesContainer(): ParentState = ClassState(
        childrenInfoByName.mapValues { (_, childInfo: ChildPropSchema<T>) ->
            childInfo.schema
        }
    )

    /**
     * A supplied construct takes priority, and constructFromKClass is used only when construct is
     * null; both receive the name-keyed values and properties assembled by the callers.
     */
    private fun newInstance(
        childValues: Map<String, Any?>,
        childProps: Map<String, KMutableProperty1<T, Any?>>,
    ): T = construct?.invoke(childValues, childProps) ?: let {
        constructFromKClass(kClass, childValues, childProps)
    }

    companion object {
        /**
         * Collects children through a ClassSchemaBuilder and captures T's KClass by reification,
         * which the constructor needs explicitly.
         */
        inline operator fun<reified T : Any> invoke(
            validations: Iterable<Validation<T>> = emptyList(),
            initialValue: T? = null,
            noinline construct: ((
                Map<String, Any?>,
                Map<String, KMutableProperty1<T, Any?>>
            ) -> T)? = null,
            @BuilderInference
            builder: ClassSchemaBuilder<T>.() -> Unit
        ) = ClassSchemaBuilder<T>().apply(builder).let { schemaBuilder ->
            ClassSchema(
                T::class,
                schemaBuilder.childrenSchemas,
                validations,
                initialValue,
                construct
            )
        }

        /**
         * The vararg form forwards to the Iterable overload above.
         */
        inline operator fun<reified T : Any> invoke(
            vararg validations: Validation<T>,
            initialValue: T? = null,
            noinline construct: ((
                Map<String, Any?>,
                Map<String, KMutableProperty1<T, Any?>>
            ) -> T)? = null,
            @BuilderInference
            builder: ClassSchemaBuilder<T>.() -> Unit
        ) = invoke(
            validations.asIterable(),
            initialValue,
            construct,
            builder,
        )
    }
}
