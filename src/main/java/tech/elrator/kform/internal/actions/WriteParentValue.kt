/*
 * Forwards a write of toSet at fragment to the parent's ValueInfo through setOnParent.
 */
package tech.elrator.kform.internal.actions

import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.SchemaEventsBus
import tech.elrator.kform.ValueInfo
import tech.elrator.kform.internal.setOnParent

internal suspend fun SchemaEventsBus.writeParentValue(
    parentInfo: ValueInfo<*>,
    fragment: AbsolutePathFragment,
    toSet: Any?,
) {
    // Here, this is the receiving SchemaEventsBus.
    parentInfo.setOnParent(fragment, toSet, this)
}
