/*
 * Defines a schema for tables whose rows are keyed by integer ids, with every row governed by one
 * shared element schema. Row path fragments are decimal ids, CollectionEnd stands for the table's
 * next id, and Wildcard addresses every row. init, change and destroy handle a whole table: they
 * hand each row to elementsSchema, and init and change collect the results into a new table. set
 * and remove instead mutate the given table in place. Each path, whether whole-table or in-place,
 * emits a ValueEvent on the events bus.
 */
package tech.elrator.kform.schemas

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlin.reflect.KClass
import kotlin.reflect.KType
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.AbsolutePathFragment.CollectionEnd
import tech.elrator.kform.AbsolutePathFragment.Id
import tech.elrator.kform.AbsolutePathFragment.Wildcard
import tech.elrator.kform.CollectionState
import tech.elrator.kform.Schema
import tech.elrator.kform.SchemaEventsBus
import tech.elrator.kform.TypeInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.ValueEvent
import tech.elrator.kform.ValueInfo
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.datatypes.tableOf
import tech.elrator.kform.datatypes.toTable
import tech.elrator.kform.schemas.util.commonRestrictions
import tech.elrator.kform.schemas.util.sizeBoundsRestrictions

open class TableSchema<T, out TSchema : Schema<T>>(
        elementsSchema: TSchema,
        validations: Iterable<Validation<Table<T>>> = emptyList(),
        override val initialValue: Table<T> = tableOf()
) : AbstractCollectionSchema<Table<T>, T, TSchema>(elementsSchema) {

    /**
     * Calls builder exactly once, while constructing, to get the element schema.
     */
    constructor(
            validations: List<Validation<Table<T>>> = emptyList(),
            initialValue: Table<T> = tableOf(),
            builder: () -> TSchema
    ) : this(
            builder(),
            validations,
            initialValue)

    /**
     * Array form of the builder constructor; the array is wrapped as an Iterable before
     * delegating.
     */
    constructor(
            validations: Array<Validation<Table<T>>>,
            initialValue: Table<T> = tableOf(),
            builder: () -> TSchema
    ) : this(
            builder(),
            validations.asIterable(),
            initialValue)

    /**
     * Deep copy: each row is cloned by the element schema and stored under the same id as in the
     * source.
     */
    override suspend fun clone(value: Table<T>): Table<T> {
        val table = Table<T>(value.size)
        for ((id, rowValue) in value.rows) {
            table[id] = elementsSchema.clone(rowValue)
        }
        return table
    }

    /**
     * Restrictions are derived from the constructor validations: the common ones plus size bounds.
     */
    override val typeInfo = TypeInfo(Table::class, arguments = listOf(elementsSchema.typeInfo),
            restrictions = commonRestrictions(validations) + sizeBoundsRestrictions(validations))

    override val validations = validations.toList()

    /**
     * The type's classifier must be a class that initialValue is an instance of. When that
     * classifier is exactly Table, its first argument must also be assignable by the element
     * schema. A star projection has a null type, so `!= false` lets it pass.
     */
    override fun assignableTo(type: KType): Boolean =
            (type.classifier as? KClass<*>)?.isInstance(initialValue) == true &&
                    (type.classifier != Table::class || type.arguments[0].type?.let { elementsSchema.assignableTo(it) } != false)

    private fun isValidRowId(fragment: AbsolutePathFragment.Id): Boolean =
            fragment.id.matches(ROW_ID_REGEX)

    /**
     * Schema-level check. It accepts CollectionEnd or any well-formed id, whether or not such a
     * row exists.
     */
    override fun isValidChildSchemaFragment(fragment: AbsolutePathFragment): Boolean = fragment is CollectionEnd
            || fragment is AbsolutePathFragment.Id && isValidRowId(fragment)

    /**
     * Value-level check. The id must be well formed and present in this table. An id that matches
     * the regex but overflows Int gives null from toIntOrNull, so the result is false.
     */
    override suspend fun isValidChildFragment(value: Table<T>, fragment: AbsolutePathFragment): Boolean =
            fragment is AbsolutePathFragment.Id && isValidRowId(fragment) && fragment.id.toIntOrNull()?.let(value::containsId) == true

    /**
     * All rows share one schema, so the schema path always uses Wildcard while the value path uses
     * the concrete id. Fragments other than Wildcard or a present id emit nothing.
     */
    override fun children(path: AbsolutePath, schemaPath: AbsolutePath, value: Table<T>, fragment: AbsolutePathFragment): Flow<ValueInfo<T>> =
            flow {
                if (fragment is Wildcard) {
                    for ((id, elem) in value.rows) {
                        emit(ValueInfo(elem, elementsSchema, path.append(Id(id)), schemaPath.append(Wildcard)))
                    }
                } else if (fragment is AbsolutePathFragment.Id && isValidRowId(fragment)) {
                    val id = fragment.id.toIntOrNull()
                    if (id != null && value.containsId(id)) {
                        emit(ValueInfo(value[id]!!, elementsSchema, path.append(fragment), schemaPath.append(Wildcard)))
                    }
                }
            }

    /**
     * A Table is returned as is. Maps keyed by Int, collections and arrays are converted with
     * toTable. The casts are unchecked, so element types are not verified here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun fromAny(value: Any?): Table<T> = when (value) {
        is Table<*> -> value as Table<T>
        is Map<*, *> -> toTable(value as Map<Int, T>)
        is Collection<*> -> toTable(value as Collection<T>)
        is Array<*> -> toTable(value as Array<T>)
        else -> throw IllegalArgumentException("Cannot convert value '$value' to Table.")
    }

    override suspend fun init(
            path: AbsolutePath,
            fromValue: Any?,
            eventsBus: SchemaEventsBus,
            setValue: suspend (Table<T>) -> Unit
    ) {
        // Each row's initialised value is written into newValue at the same id through the
        // callback. The table is only published via setValue after the loop, and the Init event
        // follows.
        val fromTable = fromAny(fromValue)
        val newValue = Table<T>(fromTable.size)
        for ((id, elem) in fromTable.rows) {
            // Stop initialising rows once the coroutine is no longer active
            if (!currentCoroutineContext().isActive) break
            elementsSchema.init(path.append(Id(id)), elem, eventsBus) { newValue[id] = it }
        }

        setValue(newValue)

        eventsBus.emit(ValueEvent.Init(newValue, path, this))
    }


    override suspend fun change(
            path: AbsolutePath,
            value: Table<T>,
            intoValue: Any?,
            eventsBus: SchemaEventsBus,
            setValue: suspend (Table<T>) -> Unit
    ) {

        // Diff by id. Example: old rows {1,2} and new rows {2,3} change row 2, init row 3 and
        // destroy row 1.
        val intoTable = fromAny(intoValue)

        val newValue = Table<T>(intoTable.size)

        for ((id, elem) in intoTable.rows) {
            val elPath = path.append(Id(id))
            if (value.containsId(id)) {
                elementsSchema.change(elPath, value[id]!!, elem, eventsBus) { newValue[id] = it }
            } else {
                elementsSchema.init(elPath, elem, eventsBus) { newValue[id] = it }
            }
        }

        // Rows missing from the new table are destroyed
        for ((id, elem) in value.rows) {
            if (!intoTable.containsId(id)) {
                elementsSchema.destroy(path.append(Id(id)), elem, eventsBus) {}
            }
        }

        setValue(newValue)

        // The event carries both the previous and the rebuilt table.
        eventsBus.emit(ValueEvent.Change(value, newValue, path, this))
    }


    override suspend fun destroy(
            path: AbsolutePath,
            value: Table<T>,
            eventsBus: SchemaEventsBus,
            removeValue: suspend (Table<T>) -> Unit
    ) {
        // The table is removed and its Destroy event emitted before any row is destroyed.
        removeValue(value)

        eventsBus.emit(ValueEvent.Destroy(value, path, this))

        // Rows are destroyed from last to first
        for (i in value.size - 1 downTo 0) {
            value.rowAt(i).let {
                elementsSchema.destroy(path.append(Id(it.id)), it.value, eventsBus) {}
            }
        }
    }


    /**
     * Unlike removal, setting does not require the id to exist; a missing id adds a row.
     */
    override suspend fun isValidSetFragment(value: Table<T>, fragment: AbsolutePathFragment): Boolean =
            fragment is CollectionEnd
                    || fragment is AbsolutePathFragment.Id && isValidRowId(fragment)

    override suspend fun set(
            path: AbsolutePath,
            value: Table<T>,
            fragment: AbsolutePathFragment,
            childValue: Any?,
            eventsBus: SchemaEventsBus
    ) {

        // Wildcard overwrites every existing row with the same childValue through change, and adds
        // nothing.
        if (fragment == Wildcard) {
            for ((id, elem) in value.rows) {
                elementsSchema.change(path.append(Id(id)), elem, childValue, eventsBus) { value[id] = it }
            }
            return
        }

        // CollectionEnd becomes an Id built from the table's nextId; any other fragment is cast to
        // Id.
        val idFragment = if (fragment is CollectionEnd) {
            Id(value.nextId)
        } else {
            fragment as Id
        }
        val id = idFragment.id.toInt()

        // Replacing an existing row goes through change and emits no Add event.
        if (value.containsId(id)) {
            elementsSchema.change(path.append(idFragment), value[id]!!, childValue, eventsBus) { value[id] = it }
            return
        }

        elementsSchema.init(path.append(idFragment), childValue, eventsBus) { value[id] = it }
        // The Add event reads the row back after init has stored it through the callback.
        eventsBus.emit(ValueEvent.Add(value, value[id]!!, idFragment, path, this))
    }


    /**
     * Removal requires a well-formed id of a row currently in the table.
     */
    override suspend fun isValidRemoveFragment(value: Table<T>, fragment: AbsolutePathFragment): Boolean =
            fragment is AbsolutePathFragment.Id && isValidRowId(fragment) && fragment.id.toIntOrNull()?.let(value::containsId) == true


    override suspend fun remove(
            path: AbsolutePath,
            value: Table<T>,
            fragment: AbsolutePathFragment,
            eventsBus: SchemaEventsBus
    ) {
        if (fragment is Wildcard) {
            // Positions are visited from the highest down, so removeAt(i) does not disturb the
            // positions still to be visited below i.
            for (i in value.size - 1 downTo  0) {
                value.rowAt(i).let {
                    val (id, elem) = it
                    val idFragment = Id(id)
                    elementsSchema.destroy(path.append(idFragment), elem, eventsBus) { value.removeAt(i) }
                    // A Remove event is emitted for each row, right after that row is destroyed.
                    eventsBus.emit(ValueEvent.Remove(value, elem, idFragment, path, this))
                }
            }
            return
        }

        // Any non-Wildcard fragment is treated as an Id. The row is read before destroy so the
        // Remove event can still carry it.
        val id = (fragment as Id).id.toInt()
        val elem = value[id]!!

        elementsSchema.destroy(path.append(fragment), elem, eventsBus) { value.remove(id) }
        eventsBus.emit(ValueEvent.Remove(value, elem, fragment, path, this))

    }

    override fun childrenStatesContainer(): CollectionState = TableState(elementsSchema)

    companion object {
        // Accepts 0 or an optionally negative integer without leading zeros. For example, "0", "7"
        // and "-12" pass, while "007", "-0", "+3" and "" fail.
        private val ROW_ID_REGEX = Regex("^(0|-?[1-9]\\d*)\$")
    }
}
