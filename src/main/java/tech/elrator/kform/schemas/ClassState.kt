/*
 * Holds the child states of a class value, keyed by property name. A wildcard query yields one
 * entry per schema, in the map's iteration order. An Id query yields the named property if its
 * schema is known, and other fragments yield nothing. setState accepts only names present in
 * schemas.
 */
package tech.elrator.kform.schemas

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.ParentState
import tech.elrator.kform.Schema
import tech.elrator.kform.State
import tech.elrator.kform.StateInfo

/**
 * States of the properties of a class value, one per property of [schemas], in their order.
 */
internal class ClassState(private val schemas: Map<String, Schema<Any?>>) : ParentState {
    /**
     * Properties never set read as null, so queries still yield an entry for them with a null
     * state.
     */
    private val states = HashMap<String, State?>()

    override fun childrenStates(path: AbsolutePath, fragment: AbsolutePathFragment): Sequence<StateInfo<*>> =
        sequence {
            when (fragment) {
                AbsolutePathFragment.Wildcard -> for ((name, schema) in schemas) {
                    yield(StateInfo(states[name], schema, path.append(AbsolutePathFragment.Id(name))))
                }
                is AbsolutePathFragment.Id -> schemas[fragment.id]?.let { schema ->
                    yield(StateInfo(states[fragment.id], schema, path.append(fragment)))
                }
                else -> {}
            }
        }

    override fun setState(key: AbsolutePathFragment.Id, state: State?) {
        // Unknown names fail with IllegalArgumentException, so states only ever holds keys that
        // schemas has.
        require(key.id in schemas) { "Unknown property '${key.id}'." }
        states[key.id] = state
    }
}
