package tech.elrator.kform

import kotlin.reflect.KType

/**
 * A dependency of a [Computation]: the [path] of the value, relative to the computation's path,
 * and the exact [type] the computation expects there (nullability included).
 */
public data class DependencyInfo(val path: Path, val type: KType)
