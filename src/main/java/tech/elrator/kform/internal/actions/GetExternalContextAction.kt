/*
 * Looks up an external context by name, under a read access to the external contexts, and passes
 * it cast to T to the caller's handler, whose result is returned.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.internal.AccessExternalContext
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType

/** Passes the external context named [externalContextName] (null if unset) to [externalContextHandler]. */
internal class GetExternalContextAction<T, TResult>(
    formManager: FormManager,
    private val externalContextName: String,
    private val externalContextHandler: suspend (T) -> TResult,
) : FormManagerAction<TResult>(formManager) {
    override val accesses: List<ActionAccess> = listOf(AccessExternalContext(ActionAccessType.Read))

    /**
     * No value of the form is touched, so no path is declared.
     */
    override val accessedPaths: List<AbsolutePath> = listOf()

    override fun toString() = "GetExternalContext($externalContextName)"

    /**
     * The cast is unchecked, so a context of another type fails only where the handler uses it.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun run(): TResult =
        externalContextHandler(formManager.externalContexts[externalContextName] as T)
}
