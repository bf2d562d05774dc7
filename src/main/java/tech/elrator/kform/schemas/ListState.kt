package tech.elrator.kform.schemas

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.CollectionState
import tech.elrator.kform.Schema
import tech.elrator.kform.State
import tech.elrator.kform.StateInfo

/**
 * States of the elements of a list value, by position.
 */
internal class ListState(elementsSchema: Schema<*>) : CollectionState {
    @Suppress("UNCHECKED_CAST")
    private val schema = elementsSchema as Schema<Any?>
    private val states = ArrayList<State?>()

    override fun childrenStates(path: AbsolutePath, fragment: AbsolutePathFragment): Sequence<StateInfo<*>> =
        sequence {
            when (fragment) {
                AbsolutePathFragment.Wildcard -> for ((i, state) in states.withIndex()) {
                    yield(StateInfo(state, schema, path.append(AbsolutePathFragment.Id(i))))
                }
                is AbsolutePathFragment.Id -> fragment.id.toIntOrNull()?.takeIf { it in states.indices }?.let {
                    yield(StateInfo(states[it], schema, path.append(fragment)))
                }
                else -> {}
            }
        }

    /**
     * Replaces the slot of an existing index (a null state keeps the slot, since the removal of the
     * last index follows) or appends one at the next index, as elements are initialised in order.
     */
    override fun setState(key: AbsolutePathFragment.Id, state: State?) {
        val i = key.id.toInt()
        when {
            i < states.size -> states[i] = state
            i == states.size -> states.add(state)
            else -> throw IllegalArgumentException("Cannot set state at index $i of a list of ${states.size} states.")
        }
    }

    override fun hasState(key: AbsolutePathFragment.Id): Boolean = key.id.toInt() < states.size

    override fun removeState(key: AbsolutePathFragment.Id) {
        states.removeAt(key.id.toInt())
    }
}
