package tech.elrator.kform.internal.actions

import tech.elrator.kform.FormManager

/** Removes the external context [externalContextName] and updates what depends on it; returns it. */
internal class RemoveExternalContextAction<T>(
    formManager: FormManager,
    override val externalContextName: String,
) : WriteExternalContextAction<T>(formManager) {
    override fun toString() = "RemoveExternalContext($externalContextName)"

    @Suppress("UNCHECKED_CAST")
    override suspend fun run(): T {
        val externalContext = formManager.externalContexts.remove(externalContextName) as T
        updateDependents()
        return externalContext
    }
}
