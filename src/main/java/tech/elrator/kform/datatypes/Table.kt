@file:JvmName("Tables")

package tech.elrator.kform.datatypes

/**
 * Mutable table of values kept in row order, each row carrying an [Int] id that stays fixed while
 * rows are added and removed, so paths can name a row by id instead of by its shifting index.
 *
 * Not a [Collection]: schemas tell tables and collections apart by type.
 */
class Table<T>(initialCapacity: Int = 10) {
    private val rowList = ArrayList<TableRow<T>>(initialCapacity)
    private val indexById = HashMap<Int, Int>(initialCapacity)

    /** Number of rows. */
    val size: Int get() = rowList.size

    /** Rows in order; replacing the value of an existing id while iterating is allowed. */
    val rows: List<TableRow<T>> get() = rowList

    /** Values of the rows, in order. */
    val values: List<T> get() = rowList.map { it.value }

    /** Id that no row has had yet: one more than the greatest id ever set, and 0 at first. */
    var nextId: Int = 0
        private set

    /** Row at [index]. */
    fun rowAt(index: Int): TableRow<T> = rowList[index]

    /** Whether a row has [id]. */
    fun containsId(id: Int): Boolean = id in indexById

    /** Index of the row with [id], or -1 if there is none. */
    fun indexOfId(id: Int): Int = indexById[id] ?: -1

    /** Value of the row with [id], or `null` if there is none. */
    operator fun get(id: Int): T? = indexById[id]?.let { rowList[it].value }

    /** Replaces the value of the row with [id] in place, or adds such a row at the end. */
    operator fun set(id: Int, value: T) {
        val index = indexById[id]
        if (index != null) {
            rowList[index] = TableRow(id, value)
        } else {
            indexById[id] = rowList.size
            rowList += TableRow(id, value)
            nextId = maxOf(nextId, id + 1)
        }
    }

    /** Removes the row at [index]. */
    fun removeAt(index: Int) {
        indexById.remove(rowList.removeAt(index).id)
        for (i in index until rowList.size) indexById[rowList[i].id] = i
    }

    /** Removes the row with [id], if any. */
    fun remove(id: Int) {
        indexById[id]?.let { removeAt(it) }
    }

    override fun equals(other: Any?): Boolean = other is Table<*> && rowList == other.rowList

    override fun hashCode(): Int = rowList.hashCode()

    override fun toString(): String = rowList.joinToString(prefix = "Table(", postfix = ")") { "${it.id}=${it.value}" }
}

/** Row of a [Table]: its [id] and [value]. */
data class TableRow<out T>(val id: Int, val value: T)

/** Table holding [values] under ids 0 to n-1. */
fun <T> tableOf(vararg values: T): Table<T> = toTable(values.asList())

/** Table holding the values of [map] under their keys as ids, in the map's order. */
fun <T> toTable(map: Map<Int, T>): Table<T> =
    Table<T>(map.size).apply { for ((id, value) in map) this[id] = value }

/** Table holding the elements of [collection] under ids 0 to n-1. */
fun <T> toTable(collection: Collection<T>): Table<T> =
    Table<T>(collection.size).apply { collection.forEachIndexed { id, value -> this[id] = value } }

/** Table holding the elements of [array] under ids 0 to n-1. */
fun <T> toTable(array: Array<T>): Table<T> = toTable(array.asList())
