package tech.elrator.kform.internal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AutoValidationStatus
import tech.elrator.kform.FormManager
import tech.elrator.kform.StateEvent
import tech.elrator.kform.ValidationStatus
import tech.elrator.kform.ValueEvent
import tech.elrator.kform.internal.actions.ValidateAction

/**
 * Validates the form by itself while started (automatic validation): after each value change or
 * invalidation it validates what is not validated. It outlives re-inits, so it reads the form
 * manager's scope and events bus anew on each [start].
 */
internal class ValidationDaemon(private val formManager: FormManager) {
    private val _status = MutableStateFlow(AutoValidationStatus.Inactive)

    /** Whether the daemon is stopped, waiting for changes, or validating. */
    val status: StateFlow<AutoValidationStatus> = _status.asStateFlow()

    // Start and stop run in order (as actions on the daemon, or in destroy once no action runs).
    private var job: Job? = null
    private var unsubscribe: (suspend () -> Unit)? = null

    /** Starts validating; does nothing if already started. */
    suspend fun start() {
        if (job != null) return
        // Conflated: changes made while validating make one more run, however many they are.
        val triggers = Channel<Unit>(Channel.CONFLATED)
        // The values set before the start are not validated yet.
        triggers.trySend(Unit)
        unsubscribe = formManager.eventsBus.subscribe(AbsolutePath.MATCH_ALL, null) { event ->
            // New values start unvalidated; validations invalidated elsewhere say so.
            if (event is ValueEvent<*> ||
                (event is StateEvent.ValidationChange<*> && event.status == ValidationStatus.Unvalidated)
            ) {
                triggers.trySend(Unit)
            }
        }
        _status.value = AutoValidationStatus.ActiveIdle
        job = formManager.scope.launch(CoroutineName("Validation daemon")) {
            while (true) {
                triggers.receive()
                _status.value = AutoValidationStatus.ActiveRunning
                do {
                    try {
                        formManager.scheduleActionAndAwait(ValidateAction(formManager, AbsolutePath.MATCH_ALL) { it.collect() })
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        FormManager.logger.error(e) { "Automatic validation failed" }
                    }
                } while (triggers.tryReceive().isSuccess)
                _status.value = AutoValidationStatus.ActiveIdle
            }
        }
    }

    /** Stops validating; does nothing if already stopped, also after the form's scope was cancelled. */
    suspend fun stop() {
        job?.cancelAndJoin()
        job = null
        unsubscribe?.invoke()
        unsubscribe = null
        _status.value = AutoValidationStatus.Inactive
    }
}
