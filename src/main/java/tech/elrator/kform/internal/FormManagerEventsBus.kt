package tech.elrator.kform.internal

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.FormManager
import tech.elrator.kform.FormManagerEvent

/**
 * Delivers form manager events to subscribers. [emit] only queues: each subscriber has its own
 * queue, drained in order by its own coroutine, so a handler may read the form without waiting for
 * the action that emitted the event.
 */
internal class FormManagerEventsBus {
    private class Subscription(val path: AbsolutePath, val queue: Channel<FormManagerEvent<*>>)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    /**
     * Subscribes [handler] to the events at paths matching [path], runs [onSubscription], then starts
     * delivering (events emitted meanwhile are queued). Returns a function that unsubscribes and
     * waits for the events queued until then to be handled.
     */
    suspend fun subscribe(
        path: AbsolutePath,
        onSubscription: (suspend () -> Unit)?,
        handler: suspend (FormManagerEvent<*>) -> Unit
    ): suspend () -> Unit {
        val subscription = Subscription(path, Channel(Channel.UNLIMITED))
        subscriptions.add(subscription)
        onSubscription?.invoke()
        // Runs on the subscriber's dispatcher, but outside its job, so it lives until unsubscribed.
        val dispatcher = currentCoroutineContext()[ContinuationInterceptor] ?: Dispatchers.Default
        val consumer = CoroutineScope(dispatcher + SupervisorJob() + CoroutineName("Events of '$path'")).launch {
            for (event in subscription.queue) {
                try {
                    handler(event)
                } catch (e: Throwable) {
                    // Only the cancellation of this consumer ends it; a handler's failure, even a
                    // cancellation of what it awaited, is logged and the next event handled.
                    ensureActive()
                    FormManager.logger.error(e) { "Event handler at '$path' failed on $event" }
                }
            }
        }
        return {
            subscriptions.remove(subscription)
            subscription.queue.close()
            // A handler unsubscribing itself must not wait for itself.
            if (currentCoroutineContext()[Job] != consumer) consumer.join()
        }
    }

    /** Queues [event] for every subscriber whose path matches it. */
    suspend fun emit(event: FormManagerEvent<*>) {
        for (subscription in subscriptions) {
            if (subscription.path.contains(event.path)) subscription.queue.trySend(event)
        }
    }
}
