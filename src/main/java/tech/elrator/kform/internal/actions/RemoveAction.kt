package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.CollectionSchema
import tech.elrator.kform.FormManager
import tech.elrator.kform.internal.removeFromParent

/** Removes [fragment] from each collection value matching [parentPath]. */
internal class RemoveAction(
    formManager: FormManager,
    private val parentPath: AbsolutePath,
    @Suppress("UNUSED_PARAMETER") parentSchema: CollectionSchema<Any?, Any?>,
    private val fragment: AbsolutePathFragment
) : WriteValueStateAction<Unit>(formManager) {
    /** Path of the removed value. */
    internal val target: AbsolutePath = parentPath + fragment

    // Removing shifts the following elements, so the whole collection is written.
    override val accessedPaths: List<AbsolutePath> = listOf(parentPath + AbsolutePathFragment.RecursiveWildcard)

    override fun toString() = "Remove($target)"

    override suspend fun runWriteValueState() {
        valueInfo(parentPath).collect { info ->
            withSchemaEventsBus { info.removeFromParent(fragment, it) }
        }
    }
}
