package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePath

/**
 * Change to apply to the counters of descendants displaying errors and warnings of the state at
 * [path] and of every ancestor.
 */
internal class DescendantsDisplayingIssuesToUpdate(
    val path: AbsolutePath,
    var displayingErrors: Int = 0,
    var displayingWarnings: Int = 0
)
