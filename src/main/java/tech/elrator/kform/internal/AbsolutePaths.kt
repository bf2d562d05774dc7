package tech.elrator.kform.internal

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment

/**
 * This path without its trailing `**` fragments, so that `a`, `*`, `**` becomes `a`, `*`. A trailing `**` on a
 * dependency means "and its descendants", so the value itself sits at the path without it.
 */
internal fun AbsolutePath.withoutDescendants(): AbsolutePath =
    AbsolutePath(fragments.dropLastWhile { it == AbsolutePathFragment.RecursiveWildcard })
