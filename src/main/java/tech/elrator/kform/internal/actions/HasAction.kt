/*
 * Answers whether any value matches a path, reading only the value tree.
 */
package tech.elrator.kform.internal.actions

import kotlinx.coroutines.flow.firstOrNull
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.internal.AccessValueStateTree
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType

/** Whether some value matches [path]. */
internal class HasAction(
    formManager: FormManager,
    private val path: AbsolutePath
) : ValueStateAction<Boolean>(formManager) {
    override val accesses: List<ActionAccess> = listOf(AccessValueStateTree(ActionAccessType.Read))
    /**
     * Only existence is checked, so the path itself is declared without its descendants.
     */
    override val accessedPaths: List<AbsolutePath> = listOf(path)

    override fun toString() = "Has($path)"

    /**
     * firstOrNull stops collecting at the first match, so a wildcard path need not walk every
     * match.
     */
    override suspend fun runValueState(): Boolean = valueInfo(path).firstOrNull() != null
}
