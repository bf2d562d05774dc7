package tech.elrator.kform.internal

import kotlinx.coroutines.CompletableDeferred
import tech.elrator.kform.AbsolutePath

/**
 * Unit of work on a form manager, run by the [ActionManager] once no running or earlier queued
 * action conflicts with it (same access kind, at least one writer, overlapping [accessedPaths]).
 */
internal abstract class Action<T> {
    /** Kinds of data the action reads or writes. */
    abstract val accesses: List<ActionAccess>

    /** Path patterns the action reads or writes. */
    abstract val accessedPaths: Collection<AbsolutePath>

    /** Completed by the action manager with the result or the exception of [run]. */
    internal val result = CompletableDeferred<T>()

    /** Does the work; never awaits another action, which would wait for this one to end. */
    abstract suspend fun run(): T

    /**
     * Waits for the action to run and returns its result; throws [OverriddenActionException] when
     * a later action made it redundant before it started.
     */
    suspend fun await(): T = result.await()

    /** Whether running this action makes the queued, not yet started [queued] redundant. */
    open fun overrides(queued: Action<*>): Boolean = false
}

/** Thrown by [Action.await] for an action that a later action made redundant before it started. */
internal class OverriddenActionException(message: String) : Exception(message)
