/*
 * Four recursive walkers that find every node matching an absolute path pattern in a form schema,
 * a value, a state, or a value paired with its state. Each call consumes one fragment of `path` at
 * index `i` and recurses into the children that fragment selects. When every fragment has been
 * consumed, the current info is reported as a match. Schema and state walks are lazy sequences,
 * while value walks are cold flows because `ParentSchema.children` returns a flow. The root
 * arguments are passed down unchanged only so that the default `curInfo` can be built at the top
 * call.
 */
package tech.elrator.kform.internal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.ParentSchema
import tech.elrator.kform.ParentState
import tech.elrator.kform.Schema
import tech.elrator.kform.SchemaInfo
import tech.elrator.kform.State
import tech.elrator.kform.StateInfo
import tech.elrator.kform.ValueInfo
import tech.elrator.kform.ValueStateInfo

/**
 * Finds the [SchemaInfo] instances of every schema of [formSchema] that
 * matches [path], matching the fragments of [path] from index [i] onwards
 * against [curInfo].
 *
 * A recursive wildcard matches the current schema as well as any of its
 * descendants.
 */
internal fun <T> schemaInfoImpl(
    formSchema: Schema<T>,
    path: AbsolutePath,
    curInfo: SchemaInfo<*> = SchemaInfo(formSchema, AbsolutePath.ROOT),
    i: Int = 0,
): Sequence<SchemaInfo<*>> = sequence {
    // Reaching the end of the pattern means the current node matches. An empty path therefore
    // yields only the root info.
    if (i == path.size) {
        yield(curInfo)
        return@sequence
    }
    val (curSchema, curPath, curQueriedPath) = curInfo
    when (val fragment = path[i]) {
        is AbsolutePathFragment.RecursiveWildcard -> {
            // A recursive wildcard first tries to match zero levels by continuing with the next
            // fragment at this node. Then, at 42, it descends into each child without advancing
            // `i`, so it can absorb any number of levels. For example, with `[a, **]`, node `a` is
            // yielded first, then each of its descendants in depth-first order.
            yieldAll(schemaInfoImpl(formSchema, path, curInfo, i + 1))
            // A non-parent schema has no children, so a recursive wildcard here can only match by
            // consuming zero levels.
            if (curSchema !is ParentSchema<*>) return@sequence
            for (child in curSchema.childrenSchemas(curPath, curQueriedPath, AbsolutePathFragment.Wildcard)) {
                yieldAll(schemaInfoImpl(formSchema, path, child, i))
            }
        }
        else -> {
            if (curSchema !is ParentSchema<*>) return@sequence
            // A plain wildcard skips this check. A concrete fragment that the schema rejects ends
            // this branch with no results, and `childrenSchemas` is never asked about it.
            if (fragment != AbsolutePathFragment.Wildcard && !curSchema.isValidChildSchemaFragment(fragment)) return@sequence
            // Every child selected by the fragment continues matching with the following fragment.
            for (childInfo in curSchema.childrenSchemas(curPath, curQueriedPath, fragment)) {
                yieldAll(schemaInfoImpl(formSchema, path, childInfo, i + 1))
            }
        }
    }
}

/**
 * Finds the [ValueInfo] instances of every value of [formValue] whose path
 * matches [path], matching the fragments of [path] from index [i] onwards
 * against [curInfo].
 *
 * [formValue] is not validated against [formSchema].
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> valueInfoImpl(
    formSchema: Schema<T>,
    formValue: T,
    path: AbsolutePath,
    curInfo: ValueInfo<Any?> = ValueInfo(formValue, formSchema, AbsolutePath.ROOT, AbsolutePath.ROOT) as ValueInfo<Any?>,
    i: Int = 0,
): Flow<ValueInfo<*>> = flow {
    if (i == path.size) {
        emit(curInfo)
        return@flow
    }
    val (curValue, curSchema, curPath, curSchemaPath) = curInfo
    when (val fragment = path[i]) {
        is AbsolutePathFragment.RecursiveWildcard -> {
            // Nested `emitAll` calls run inside the outer collection, so matches come out in the
            // same depth-first pre-order as in `schemaInfoImpl`, with the current node before its
            // descendants.
            emitAll(valueInfoImpl(formSchema, formValue, path, curInfo, i + 1))
            if (curSchema !is ParentSchema<Any?>) return@flow
            curSchema.children(curPath, curSchemaPath, curValue, AbsolutePathFragment.Wildcard)
                .collect { child ->
                    emitAll(valueInfoImpl(formSchema, formValue, path, child as ValueInfo<Any?>, i))
                }
            return@flow
        }
        else -> {
            if (curSchema !is ParentSchema<Any?>) return@flow
            // Unlike the schema walk, validity is judged against the current value. A fragment can
            // therefore be rejected for one value and accepted for another under the same schema.
            if (fragment != AbsolutePathFragment.Wildcard && !curSchema.isValidChildFragment(curValue, fragment)) return@flow
            curSchema.children(curPath, curSchemaPath, curValue, fragment)
                .collect { childInfo ->
                    emitAll(valueInfoImpl(formSchema, formValue, path, childInfo as ValueInfo<Any?>, i + 1))
                }
        }
    }
}

/**
 * Finds the [StateInfo] instances of every state of [formState] whose path
 * matches [path], matching the fragments of [path] from index [i] onwards
 * against [curInfo].
 *
 * [formState] is not validated against [formSchema].
 */
internal fun <T> stateInfoImpl(
    formSchema: Schema<T>,
    formState: State,
    path: AbsolutePath,
    curInfo: StateInfo<*> = StateInfo(formState, formSchema, AbsolutePath.ROOT),
    i: Int = 0,
): Sequence<StateInfo<*>> = sequence {
    if (i == path.size) {
        yield(curInfo)
        return@sequence
    }
    // The schema component is ignored because states are navigated purely by path fragments.
    val (curState, _, curPath) = curInfo
    when (val fragment = path[i]) {
        is AbsolutePathFragment.RecursiveWildcard -> {
            yieldAll(stateInfoImpl(formSchema, formState, path, curInfo, i + 1))
            if (curState !is ParentState) return@sequence
            for (child in curState.childrenStates(curPath, AbsolutePathFragment.Wildcard)) {
                yieldAll(stateInfoImpl(formSchema, formState, path, child, i))
            }
        }
        else -> {
            if (curState !is ParentState) return@sequence
            // No fragment validity check happens here. The walk follows whatever `childrenStates`
            // returns for the fragment, which may be nothing.
            for (child in curState.childrenStates(curPath, fragment)) {
                yieldAll(stateInfoImpl(formSchema, formState, path, child, i + 1))
            }
        }
    }
}

/**
 * Finds the [ValueStateInfo] instances of every value of [formValue], paired
 * with its state in [formState], whose path matches [path], matching the
 * fragments of [path] from index [i] onwards against [curInfo].
 *
 * [formValue] and [formState] are not validated against [formSchema].
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> valueStateInfoImpl(
    formSchema: Schema<T>,
    formValue: T, formState: State,
    path: AbsolutePath,
    curInfo: ValueStateInfo<Any?> = ValueStateInfo(formValue, formState, formSchema, AbsolutePath.ROOT, AbsolutePath.ROOT) as ValueStateInfo<Any?>,
    i: Int = 0,
): Flow<ValueStateInfo<*>> = flow {
    if (i == path.size) {
        emit(curInfo)
        return@flow
    }
    // Navigation is driven by the schema and the value. The state is only looked up alongside each
    // value child so the two stay paired.
    val (curValue, curState, curSchema, curPath, curSchemaPath) = curInfo
    when (val fragment = path[i]) {
        is AbsolutePathFragment.RecursiveWildcard -> {
            emitAll(valueStateInfoImpl(formSchema, formValue, formState, path, curInfo, i + 1))
            if (curSchema !is ParentSchema<Any?>) return@flow
            curSchema.children(curPath, curSchemaPath, curValue, AbsolutePathFragment.Wildcard)
                .collect { child ->
                    val nextValueInfo = child as ValueInfo<Any?>
                    // The matching child state is found using the last fragment of the value
                    // child's path. This requires the current state to be a `ParentState` whenever
                    // the schema is a parent, and requires exactly one child state for that
                    // fragment. Otherwise the cast, `!!` or `single()` throws.
                    val nextStateInfo = (curState as ParentState).childrenStates(curPath, nextValueInfo.path.lastFragment!!).single()
                    // Value, schema and paths come from the value child, and only the state comes
                    // from the state lookup.
                    val nextInfo = ValueStateInfo(
                        nextValueInfo.value,
                        nextStateInfo.state,
                        nextValueInfo.schema,
                        nextValueInfo.path,
                        nextValueInfo.schemaPath,
                    )
                    emitAll(valueStateInfoImpl(formSchema, formValue, formState, path, nextInfo, i))
                }
        }
        else -> {
            if (curSchema !is ParentSchema<Any?>) return@flow
            if (fragment != AbsolutePathFragment.Wildcard && !curSchema.isValidChildFragment(curValue, fragment)) return@flow
            curSchema.children(curPath, curSchemaPath, curValue, fragment)
                .collect { child ->
                    val nextValueInfo = child as ValueInfo<Any?>
                    // The pairing works the same way as in the recursive-wildcard branch. A
                    // missing or duplicated child state makes `single()` throw and aborts the
                    // whole flow.
                    val nextStateInfo = (curState as ParentState).childrenStates(curPath, nextValueInfo.path.lastFragment!!).single()
                    val nextInfo = ValueStateInfo(
                        nextValueInfo.value,
                        nextStateInfo.state,
                        nextValueInfo.schema,
                        nextValueInfo.path,
                        nextValueInfo.schemaPath,
                    )
                    // Here `i` advances by one, because this branch consumes exactly one level for
                    // the fragment.
                    emitAll(valueStateInfoImpl(formSchema, formValue, formState, path, nextInfo, i + 1))
                }
        }
    }
}
