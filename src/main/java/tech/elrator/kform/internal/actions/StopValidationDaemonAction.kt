/*
 * Stops the validation daemon as an action that declares write access to the daemon and no value
 * paths.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.internal.AccessValidationDaemon
import tech.elrator.kform.internal.ActionAccess
import tech.elrator.kform.internal.ActionAccessType
import tech.elrator.kform.internal.ValidationDaemon

/** Stops automatic validation. */
internal class StopValidationDaemonAction(
    formManager: FormManager,
    private val validationDaemon: ValidationDaemon,
) : FormManagerAction<Unit>(formManager) {
    override val accesses: List<ActionAccess> = listOf(AccessValidationDaemon(ActionAccessType.Write))

    /**
     * Empty because the action reads and writes no form values.
     */
    override val accessedPaths: List<AbsolutePath> = listOf()

    override fun toString() = "StopValidationDaemon"

    /**
     * The action's result is whatever stop() returns.
     */
    override suspend fun run() = validationDaemon.stop()
}
