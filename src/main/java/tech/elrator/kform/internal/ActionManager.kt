package tech.elrator.kform.internal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.FormManager

/**
 * Runs actions in [scope]: an action starts once it conflicts with no running action and no
 * earlier queued one, so conflicting actions run in schedule order and the others side by side.
 */
internal class ActionManager(private val scope: CoroutineScope) {
    // Both are guarded by `this`; nothing suspends while the lock is held.
    private val queue = mutableListOf<Action<*>>()
    private val running = mutableSetOf<Action<*>>()

    /** Queues [action]; its result is read through [Action.await]. */
    suspend fun scheduleAction(action: Action<*>) {
        FormManager.logger.trace { "Scheduling action: $action" }
        val toStart = synchronized(this) {
            // Walks back from the newest queued action: a queued one is dropped when the new action
            // makes it redundant and no action queued after it conflicts with it.
            for (i in queue.indices.reversed()) {
                val queued = queue[i]
                if (action.overrides(queued) && queue.subList(i + 1, queue.size).none { conflicts(it, queued) }) {
                    queue.removeAt(i)
                    queued.result.completeExceptionally(OverriddenActionException("Action $queued overridden by $action."))
                }
            }
            queue.add(action)
            takeStartable()
        }
        toStart.forEach { start(it) }
    }

    // Removes from the queue and marks running the actions that may start now.
    private fun takeStartable(): List<Action<*>> {
        if (!scope.isActive) {
            val exception = CancellationException("Form manager scope is not active.")
            queue.forEach { it.result.completeExceptionally(exception) }
            queue.clear()
            return listOf()
        }
        val toStart = mutableListOf<Action<*>>()
        val waiting = mutableListOf<Action<*>>()
        for (action in queue) {
            if (running.none { conflicts(it, action) } && waiting.none { conflicts(it, action) }) {
                toStart.add(action)
                running.add(action)
            } else {
                waiting.add(action)
            }
        }
        queue.retainAll(waiting)
        return toStart
    }

    private fun <T> start(action: Action<T>) {
        scope.launch(CoroutineName(action.toString())) {
            try {
                action.result.complete(action.run())
            } catch (e: Throwable) {
                action.result.completeExceptionally(e)
                if (e is CancellationException) throw e
                FormManager.logger.debug { "Action $action failed ($e)" }
            }
        }.invokeOnCompletion { cause ->
            // Also reached when the scope was cancelled before the action started.
            if (cause != null) action.result.completeExceptionally(cause)
            val toStart = synchronized(this) {
                running.remove(action)
                takeStartable()
            }
            toStart.forEach { start(it) }
        }
    }

    private fun conflicts(a1: Action<*>, a2: Action<*>): Boolean =
        a1.accesses.any { x ->
            a2.accesses.any { y ->
                x::class == y::class &&
                    (x.type == ActionAccessType.Write || y.type == ActionAccessType.Write) &&
                    (x.pathIndependent || a1.accessedPaths.any { p -> a2.accessedPaths.any { q -> overlap(p.fragments, q.fragments) } })
            }
        }

    // Whether some concrete path matches both patterns: `*` matches one fragment, `**` any number,
    // `$end` any id.
    private fun overlap(p: List<AbsolutePathFragment>, q: List<AbsolutePathFragment>): Boolean {
        val pf = p.firstOrNull()
        val qf = q.firstOrNull()
        return when {
            pf is AbsolutePathFragment.RecursiveWildcard ->
                overlap(p.drop(1), q) || (q.isNotEmpty() && overlap(p, q.drop(1)))
            qf is AbsolutePathFragment.RecursiveWildcard ->
                overlap(p, q.drop(1)) || (p.isNotEmpty() && overlap(p.drop(1), q))
            pf == null || qf == null -> pf == qf
            pf is AbsolutePathFragment.Id && qf is AbsolutePathFragment.Id -> pf == qf && overlap(p.drop(1), q.drop(1))
            else -> overlap(p.drop(1), q.drop(1))
        }
    }
}
