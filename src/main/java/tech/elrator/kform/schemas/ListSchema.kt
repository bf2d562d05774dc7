/*
 * Describes list values whose elements all follow one element schema, and manages their lifecycle.
 * Each operation handles one index at a time by calling the element schema with that index
 * appended to the value path. The element schema's callback writes the result into the list.
 * Operations then report additions, removals, initialisation and destruction as ValueEvents on the
 * events bus. init always builds a fresh ArrayList, while change, set and remove cast the stored
 * value to ArrayList and edit it in place, so they expect a list that init produced. set and
 * remove also expect their fragment to have passed the matching isValid check first.
 */
package tech.elrator.kform.schemas

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.CollectionState
import tech.elrator.kform.Schema
import tech.elrator.kform.SchemaEventsBus
import tech.elrator.kform.TypeInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.ValueEvent
import tech.elrator.kform.ValueInfo
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.schemas.util.commonRestrictions
import tech.elrator.kform.schemas.util.sizeBoundsRestrictions

/**
 * Schema type for [List].
 *
 * @param elementsSchema The schema of the elements of the list.
 * @param validations A list of validations to perform on the list.
 * @param initialValue The initial value of the list.
 */
open class ListSchema<T, TSchema: Schema<T>>
    /**
     * PublishedApi lets public inline code call this internal constructor, which takes an already
     * built element schema instead of a builder.
     */
    @PublishedApi
    internal constructor(
        elementsSchema: TSchema,
        validations: Iterable<Validation<in List<out T>>> = emptyList(),
        override val initialValue: List<T> = emptyList(),
    ) : AbstractCollectionSchema<List<out T>, T, TSchema>(elementsSchema) {

    /**
     * Type arguments come from the element schema's own type info, and the restrictions are
     * derived from the same validations this schema stores.
     */
    override val typeInfo: TypeInfo = TypeInfo(
        List::class,
        arguments = listOf(elementsSchema.typeInfo),
        restrictions = commonRestrictions(validations) +
            sizeBoundsRestrictions(validations),
    )

    /**
     * toList snapshots the given Iterable, so later reads see a fixed List.
     */
    override val validations: List<Validation<in List<out T>>> = validations.toList()

    /**
     * Runs the builder once, during construction, to obtain the element schema.
     */
    constructor(
        validations: Iterable<Validation<in List<out T>>> = emptyList(),
        initialValue: List<T> = emptyList(),
        builder: () -> TSchema,
    ) : this(builder(), validations, initialValue)

    /**
     * Same as the Iterable overload, wrapping the array with asIterable.
     */
    constructor(
        validations: Array<Validation<in List<out T>>>,
        initialValue: List<T> = emptyList(),
        builder: () -> TSchema,
    ) : this(builder(), validations.asIterable(), initialValue)

    override suspend fun clone(value: List<T>): List<T> {
        // Builds a new list in which every element is cloned by the element schema, in the
        // original order.
        return value.map { elementsSchema.clone(it) }
    }

    override fun assignableTo(type: KType): Boolean {
        // isInstance on an empty list is true for List and for its supertypes such as Collection,
        // Iterable and Any. A classifier that is not a KClass yields false.
        val kc = type.classifier as? KClass<*>
        if (kc != null && kc.isInstance(listOf<Any>())) {
            // Only a List type has its element argument checked. For example, List<Int> asks the
            // element schema about Int, a star projection (null type) is accepted, and
            // Collection<String> is accepted without any element check.
            if (type.classifier == List::class) {
                return (type.arguments[0].type?.let { elementsSchema.assignableTo(it) }) != false
            }
            return true
        }
        return false
    }

    private fun isValidIndexId(fragment: AbsolutePathFragment.Id): Boolean = INDEX_REGEX.matches(fragment.id)

    /**
     * Schema-level check with no value at hand, so any well-formed index or $end is allowed
     * regardless of bounds.
     */
    override fun isValidChildSchemaFragment(fragment: AbsolutePathFragment): Boolean {
        return fragment is AbsolutePathFragment.CollectionEnd ||
               fragment is AbsolutePathFragment.Id && isValidIndexId(fragment)
    }

    override suspend fun isValidChildFragment(value: List<T>, fragment: AbsolutePathFragment): Boolean {
        // A digit string too large for Int, such as "99999999999", falls back to Int.MAX_VALUE and
        // therefore fails the bounds check.
        return fragment is AbsolutePathFragment.Id && isValidIndexId(fragment) && (fragment.id.toIntOrNull() ?: Int.MAX_VALUE) < value.size
    }

    override fun children(
        path: AbsolutePath,
        schemaPath: AbsolutePath,
        value: List<T>,
        fragment: AbsolutePathFragment,
    ): Flow<ValueInfo<T>> = flow {
        // The schema path always gets a Wildcard, since every element shares the one element
        // schema, while the value path gets the concrete index.
        if (fragment is AbsolutePathFragment.Wildcard) {
            for ((i, elem) in value.withIndex()) {
                emit(
                    ValueInfo(
                        elem,
                        elementsSchema,
                        path.append(AbsolutePathFragment.Id(i)),
                        schemaPath.append(AbsolutePathFragment.Wildcard),
                    )
                )
            }
        } else if (fragment is AbsolutePathFragment.Id && isValidIndexId(fragment)) {
            // An index past the end emits nothing rather than failing.
            val i = fragment.id.toIntOrNull() ?: Int.MAX_VALUE
            if (i < value.size) {
                emit(
                    ValueInfo(
                        value[i],
                        elementsSchema,
                        path.append(fragment),
                        schemaPath.append(AbsolutePathFragment.Wildcard),
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Accepts non-negative decimals without leading zeros: "0" and "12" match, while "01" and
         * "-1" do not.
         */
        private val INDEX_REGEX = Regex("^(0|[1-9]\\d*)$")
    }

    /**
     * A List is cast, not converted; other collections, a Table's values and arrays are turned
     * into lists; anything else, including null, throws.
     */
    private fun fromAny(value: Any?): List<T> {
        @Suppress("UNCHECKED_CAST")
        return when (value) {
            is List<*> -> value as List<T>
            is Collection<*> -> value.toList() as List<T>
            is Table<*> -> value.values.toList() as List<T>
            is Array<*> -> value.toList() as List<T>
            else -> throw IllegalArgumentException("Cannot convert value '$value' to List.")
        }
    }

    override suspend fun init(
        path: AbsolutePath,
        fromValue: Any?,
        eventsBus: SchemaEventsBus,
        setValue: suspend (List<T>) -> Unit,
    ) {
        val fromList = fromAny(fromValue)
        // Presized to the source length; elements are appended in index order by the init
        // callbacks.
        val newValue = ArrayList<T>(fromList.size)
        for ((i, elem) in fromList.withIndex()) {
            // On cancellation the loop stops early, and the partly built list is still stored and
            // announced below.
            if (!currentCoroutineContext().isActive) break
            elementsSchema.init(
                path.append(AbsolutePathFragment.Id(i)),
                elem,
                eventsBus,
            ) {
                newValue.add(it)
            }
        }
        // The value is stored before the Init event is emitted.
        setValue(newValue)
        eventsBus.emit(ValueEvent.Init(newValue, path, this))
    }

    override suspend fun change(
        path: AbsolutePath,
        value: List<T>,
        intoValue: Any?,
        eventsBus: SchemaEventsBus,
        setValue: suspend (List<T>) -> Unit,
    ) {
        val intoList = fromAny(intoValue)
        // Edits the current list object in place, so it must be the ArrayList created by init.
        val list = value as ArrayList<T>
        val curSize = list.size
        val newSize = intoList.size
        // Indices present in both lists are changed element by element, keeping existing elements
        // where the element schema allows.
        for (i in 0 until minOf(curSize, newSize)) {
            if (!currentCoroutineContext().isActive) break
            elementsSchema.change(
                path.append(AbsolutePathFragment.Id(i)),
                list[i],
                intoList[i],
                eventsBus,
            ) {
                list[i] = it
            }
        }
        if (curSize > newSize) { /* Elements removed. */
            // Shrinks from the end so each destroy callback's removeLast drops exactly index i.
            // For example, sizes 5 to 3 destroy index 4, then index 3.
            for (i in curSize - 1 downTo newSize) {
                if (!currentCoroutineContext().isActive) break
                val id = AbsolutePathFragment.Id(i)
                val oldChild = list[i]
                elementsSchema.destroy(
                    path.append(id),
                    oldChild,
                    eventsBus,
                ) {
                    list.removeLast()
                }
                // The event is given the list after the element has already been removed.
                eventsBus.emit(ValueEvent.Remove(value, oldChild, id, path, this))
            }
        } else if (curSize < newSize) { /* Elements added. */
            list.ensureCapacity(newSize)
            for (i in curSize until newSize) {
                if (!currentCoroutineContext().isActive) break
                val id = AbsolutePathFragment.Id(i)
                elementsSchema.init(
                    path.append(id),
                    intoList[i],
                    eventsBus,
                ) {
                    list.add(it)
                }
                // list[i] is the element just appended by the init callback above.
                eventsBus.emit(ValueEvent.Add(value, list[i], id, path, this))
            }
        }
        // Passes the same list object that was mutated above.
        setValue(value)
    }

    override suspend fun destroy(
        path: AbsolutePath,
        value: List<T>,
        eventsBus: SchemaEventsBus,
        removeValue: suspend (List<T>) -> Unit,
    ) {
        // The whole value is removed and announced before its elements are destroyed, last index
        // first. The no-op callbacks leave the list itself untouched.
        removeValue(value)
        eventsBus.emit(ValueEvent.Destroy(value, path, this))
        for (i in value.lastIndex downTo 0) {
            elementsSchema.destroy(path.append(AbsolutePathFragment.Id(i)), value[i], eventsBus) {}
        }
    }

    override suspend fun isValidSetFragment(value: List<T>, fragment: AbsolutePathFragment): Boolean {
        // An existing index replaces an element, and $end appends one.
        return fragment is AbsolutePathFragment.CollectionEnd ||
               fragment is AbsolutePathFragment.Id && isValidIndexId(fragment) && (fragment.id.toIntOrNull() ?: Int.MAX_VALUE) < value.size
    }

    override suspend fun set(
        path: AbsolutePath,
        value: List<T>,
        fragment: AbsolutePathFragment,
        childValue: Any?,
        eventsBus: SchemaEventsBus,
    ) {
        val list = value as ArrayList<T>

        /* A wildcard changes every element into the given child value. */
        if (fragment is AbsolutePathFragment.Wildcard) {
            // Every element is changed into the same child value; the list size does not change
            // and no Add event is emitted.
            value.forEachIndexed { idx, elem ->
                elementsSchema.change(
                    path.append(AbsolutePathFragment.Id(idx)),
                    elem,
                    childValue,
                    eventsBus,
                ) {
                    list[idx] = it
                }
            }
            return
        }

        val size = list.size
        // For size 3, $end becomes Id(3), which the size branch below treats as an append.
        val id: AbsolutePathFragment.Id = if (fragment is AbsolutePathFragment.CollectionEnd) {
            /* $end stands for one after the last index of the collection. */
            AbsolutePathFragment.Id(size)
        } else {
            fragment as AbsolutePathFragment.Id
        }
        // toInt throws on non-numeric ids, so the fragment must already have passed
        // isValidSetFragment.
        val idx = id.id.toInt()
        when (idx) {
            size /* New element added. */ -> {
                elementsSchema.init(path.append(id), childValue, eventsBus) {
                    list.add(it)
                }
                // list[idx] is the element just appended, because idx equals the old size.
                eventsBus.emit(ValueEvent.Add(value, list[idx], id, path, this))
            }

            else /* Old one changed. */ -> elementsSchema.change(path.append(id), list[idx], childValue, eventsBus) {
                list[idx] = it
            }
        }
    }

    override suspend fun isValidRemoveFragment(value: List<T>, fragment: AbsolutePathFragment): Boolean {
        // Only an existing index can be removed; $end is rejected.
        return fragment is AbsolutePathFragment.Id && isValidIndexId(fragment) && (fragment.id.toIntOrNull() ?: Int.MAX_VALUE) < value.size
    }

    override suspend fun remove(
        path: AbsolutePath,
        value: List<T>,
        fragment: AbsolutePathFragment,
        eventsBus: SchemaEventsBus,
    ) {
        val list = value as ArrayList<T>

        /* A wildcard removes every element, starting from the last one. */
        if (fragment is AbsolutePathFragment.Wildcard) {
            for (i in value.lastIndex downTo 0) {
                val id = AbsolutePathFragment.Id(i)
                // last() is re-read on every pass, since each destroy callback removes the
                // previous last element.
                val oldChild = value.last()
                elementsSchema.destroy(
                    path.append(id),
                    oldChild,
                    eventsBus,
                ) {
                    list.removeLast()
                }
                eventsBus.emit(ValueEvent.Remove(value, oldChild, id, path, this))
            }
            return
        }

        val idx = (fragment as AbsolutePathFragment.Id).id.toInt()

        /* Shift the following elements one position back, then drop the last one. */
        for (i in idx until value.lastIndex) {
            elementsSchema.change(
                path.append(AbsolutePathFragment.Id(i)),
                list[i],
                list[i + 1],
                eventsBus,
            ) {
                list[i] = it
            }
        }
        val id = AbsolutePathFragment.Id(value.lastIndex)
        val oldChild = value.last()
        elementsSchema.destroy(
            path.append(id),
            oldChild,
            eventsBus,
        ) {
            list.removeLast()
        }

        eventsBus.emit(ValueEvent.Remove(value, oldChild, id, path, this))
    }

    override fun childrenStatesContainer(): CollectionState {
        // Child states for list elements are kept in a ListState built around the element schema.
        return ListState(elementsSchema)
    }
}
