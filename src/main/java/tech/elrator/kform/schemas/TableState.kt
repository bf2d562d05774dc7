package tech.elrator.kform.schemas

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.CollectionState
import tech.elrator.kform.Schema
import tech.elrator.kform.State
import tech.elrator.kform.StateInfo

/**
 * States of the rows of a table value, by row id, in row order.
 */
internal class TableState(elementsSchema: Schema<*>) : CollectionState {
    @Suppress("UNCHECKED_CAST")
    private val schema = elementsSchema as Schema<Any?>
    private val states = LinkedHashMap<Int, State?>()

    override fun childrenStates(path: AbsolutePath, fragment: AbsolutePathFragment): Sequence<StateInfo<*>> =
        sequence {
            when (fragment) {
                AbsolutePathFragment.Wildcard -> for ((id, state) in states) {
                    yield(StateInfo(state, schema, path.append(AbsolutePathFragment.Id(id))))
                }
                is AbsolutePathFragment.Id -> fragment.id.toIntOrNull()?.takeIf { it in states }?.let {
                    yield(StateInfo(states[it], schema, path.append(fragment)))
                }
                else -> {}
            }
        }

    /**
     * A null state removes the row's slot: rows a table change drops are destroyed without a
     * Remove event, so nothing else would remove it.
     */
    override fun setState(key: AbsolutePathFragment.Id, state: State?) {
        if (state == null) states.remove(key.id.toInt()) else states[key.id.toInt()] = state
    }

    override fun hasState(key: AbsolutePathFragment.Id): Boolean = key.id.toInt() in states

    override fun removeState(key: AbsolutePathFragment.Id) {
        states.remove(key.id.toInt())
    }
}
