package tech.elrator.kform.internal.actions

import tech.elrator.kform.FormManager

/** Sets the external context [externalContextName] and updates what depends on it; returns it. */
internal class SetExternalContextAction<T>(
    formManager: FormManager,
    override val externalContextName: String,
    private val externalContext: T,
) : WriteExternalContextAction<T>(formManager) {
    override fun toString() = "SetExternalContext($externalContextName, $externalContext)"

    override suspend fun run(): T {
        formManager.externalContexts[externalContextName] = externalContext as Any
        updateDependents()
        return externalContext
    }
}
