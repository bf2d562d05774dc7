package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.FormManager
import tech.elrator.kform.ParentSchema
import tech.elrator.kform.internal.Action

/**
 * Sets [toSet] at [fragment] of the value at [parentPath], or the root value when [parentPath] is
 * null.
 */
internal class SetAction(
    formManager: FormManager,
    private val parentPath: AbsolutePath?,
    @Suppress("UNUSED_PARAMETER") parentSchema: ParentSchema<Any?>?,
    private val fragment: AbsolutePathFragment?,
    private val toSet: Any?
) : WriteValueStateAction<Unit>(formManager) {
    /** Path of the written value. */
    internal val target: AbsolutePath = if (parentPath == null) AbsolutePath.ROOT else parentPath + fragment!!

    override val accessedPaths: List<AbsolutePath> =
        if (parentPath == null) listOf(AbsolutePath.MATCH_ALL)
        else listOf(parentPath, target + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "Set($target, $toSet)"

    override suspend fun runWriteValueState() = setOnParent(parentPath, fragment, toSet)

    /**
     * A concrete target replaces whatever a queued set or remove below it would write, and a queued
     * set of the same target.
     */
    override fun overrides(queued: Action<*>): Boolean {
        if (target.fragments.any { it !is AbsolutePathFragment.Id }) return false
        val queuedTarget = when (queued) {
            is SetAction -> queued.target
            is RemoveAction -> queued.target
            else -> return false
        }
        return queuedTarget.size > target.size && queuedTarget.fragments.subList(0, target.size) == target.fragments ||
            queued is SetAction && queuedTarget == target
    }
}
