@file:JvmName("SchemaRestrictions")

package tech.elrator.kform.schemas.util

import org.gciatto.kt.math.BigDecimal
import tech.elrator.kform.Validation
import tech.elrator.kform.datatypes.File
import tech.elrator.kform.validations.Accepts
import tech.elrator.kform.validations.ExclusiveMax
import tech.elrator.kform.validations.ExclusiveMin
import tech.elrator.kform.validations.Length
import tech.elrator.kform.validations.Matches
import tech.elrator.kform.validations.Max
import tech.elrator.kform.validations.MaxLength
import tech.elrator.kform.validations.MaxSize
import tech.elrator.kform.validations.Min
import tech.elrator.kform.validations.MinLength
import tech.elrator.kform.validations.MinSize
import tech.elrator.kform.validations.MustEqual
import tech.elrator.kform.validations.MustNotEqual
import tech.elrator.kform.validations.NotOneOf
import tech.elrator.kform.validations.OneOf
import tech.elrator.kform.validations.Required
import tech.elrator.kform.validations.Scale
import tech.elrator.kform.validations.Size

/**
 * Restrictions common to all data types, based on [Required], [OneOf], [MustEqual], [NotOneOf] and
 * [MustNotEqual] [Validations][Validation].
 */
fun <T> commonRestrictions(validations: Iterable<Validation<in T>>): Map<String, Any> = buildMap {
    val isRequired = validations.any { it is Required }
    if (isRequired) put("required", true)

    // Every OneOf and MustEqual must hold at once, so each MustEqual becomes a one-element set and
    // all the sets are intersected. For example, {1, 2, 3}, {2, 3} and MustEqual(3) give [3].
    // Disjoint sets give an empty array.
    val allowedValuesSets = validations.filterIsInstance<OneOf<T, Any>>().map { it.allowedValues } +
        validations.filterIsInstance<MustEqual<T, Any>>().map { setOf(it.requiredValue) }

    // The guard is needed because reduce throws on an empty list.
    if (allowedValuesSets.isNotEmpty())
        put(
            "allowedValues",
            allowedValuesSets
                .reduce { accumulator, allowedValues -> accumulator intersect allowedValues }
                .toTypedArray()
        )

    // Disallowed values are a union, and adding to the set drops duplicates.
    val disallowedValues = validations.filterIsInstance<NotOneOf<T, Any>>().flatMapTo(mutableSetOf()) {
        it.disallowedValues
    } + validations.filterIsInstance<MustNotEqual<T, Any>>().map { it.forbiddenValue }

    if (disallowedValues.isNotEmpty()) put("disallowedValues", disallowedValues.toTypedArray())
}

/**
 * Restrictions based on [Comparable] bound [Validations][Validation] ([Min], [Max], [ExclusiveMin] and
 * [ExclusiveMax]). The `min` restriction is the greatest of [typeMin] and all [Min] bounds, the `max`
 * restriction is the smallest of [typeMax] and all [Max] bounds, and the exclusive restrictions are the
 * tightest of their respective bounds.
 */
fun <T : Comparable<T>> comparableBoundsRestrictions(
    validations: Iterable<Validation<in T>>,
    typeMin: T? = null,
    typeMax: T? = null
): Map<String, T> = buildMap {
    val validationMin = validations.filterIsInstance<Min<T>>().maxOfOrNull { it.min }
    // A null typeMin or a missing Min bound leaves the other value in place. When both exist, the
    // tighter (greater) one wins.
    val min = when {
        typeMin == null -> validationMin
        validationMin != null -> maxOf(typeMin, validationMin)
        else -> typeMin
    }

    if (min != null) put("min", min)

    val validationMax = validations.filterIsInstance<Max<T>>().minOfOrNull { it.max }
    val max = when {
        typeMax == null -> validationMax
        validationMax != null -> minOf(typeMax, validationMax)
        else -> typeMax
    }

    if (max != null) put("max", max)

    // It is also necessary to transfer any exclusive limits.
    val exclusiveMin = validations.filterIsInstance<ExclusiveMin<T>>().map { it.exclusiveMin }.maxOrNull()
    // Exclusive bounds are kept apart from the inclusive min and max, and neither is folded into
    // the other.
    if (exclusiveMin != null) put("exclusiveMin", exclusiveMin)

    val exclusiveMax = validations.filterIsInstance<ExclusiveMax<T>>().map { it.exclusiveMax }.minOrNull()
    if (exclusiveMax != null) put("exclusiveMax", exclusiveMax)
}

/**
 * Restrictions regarding the number of elements, based on size [Validations][Validation] such as
 * [MinSize], [MaxSize] and [Size].
 */
fun sizeBoundsRestrictions(validations: Iterable<Validation<*>>): Map<String, Int> = buildMap {
    // A Size validation counts as both a lower and an upper bound.
    val minSize = (validations.filterIsInstance<MinSize<*>>() + validations.filterIsInstance<Size<*>>())
        .map { if (it is MinSize<*>) it.minSize else (it as Size<*>).requiredSize }
        .maxOrNull()
    if (minSize != null) put("minSize", minSize)

    val maxSize = (validations.filterIsInstance<MaxSize<*>>() + validations.filterIsInstance<Size<*>>())
        .map { if (it is MaxSize<*>) it.maxSize else (it as Size<*>).requiredSize }
        .minOrNull()
    if (maxSize != null) put("maxSize", maxSize)
}

/**
 * Restrictions regarding the length of [CharSequences][CharSequence], based on length
 * [Validations][Validation] such as [MinLength], [MaxLength] and [Length].
 */
fun <T : CharSequence> lengthBoundsRestrictions(validations: Iterable<Validation<in T>>): Map<String, Int> =
    buildMap {
        val minLength = (validations.filterIsInstance<MinLength>() + validations.filterIsInstance<Length>())
            .map { if (it is MinLength) it.minLength else (it as Length).requiredLength }.maxOrNull()
        if (minLength != null) put("minLength", minLength)

        val maxLength = (validations.filterIsInstance<MaxLength>() + validations.filterIsInstance<Length>())
            .map { if (it is MaxLength) it.maxLength else (it as Length).requiredLength }.minOrNull()
        if (maxLength != null) put("maxLength", maxLength)
    }

/**
 * Restriction regarding the pattern of allowed strings, based on [Matches] validations. In the case
 * that there are multiple patterns, the resulting pattern matches if any of the patterns is matched
 * (that is, the union of all patterns).
 *
 * Note that the patterns are not anchored to the whole string.
 */
fun patternRestrictions(validations: Iterable<Validation<in String>>): Map<String, Any> = buildMap {
    val matchesValidations = validations.filterIsInstance<Matches>()

    if (matchesValidations.isNotEmpty()) {
        // A lone pattern is kept as is. Several are each wrapped in parentheses before joining
        // with "|" so an alternation inside one pattern cannot bind to its neighbours. For
        // example, "a|b" and "c" become "(a|b)|(c)".
        val unionPattern = if (matchesValidations.size == 1) matchesValidations.first().regex.pattern else
            matchesValidations.joinToString("|") { "(${it.regex.pattern})" }

        put("pattern", unionPattern)
    }
}

fun scaleRestriction(validations: Iterable<Validation<in BigDecimal>>): Map<String, Any> = buildMap {
    val scales = validations.filterIsInstance<Scale>().map { it.requiredScale }.toSet()
    // Scale is only emitted when every Scale validation asks for the same scale. No validations,
    // or conflicting scales, produce no restriction.
    if (scales.size == 1) put("scale", scales.first())
}

fun acceptedFileTypesRestrictions(validations: Iterable<Validation<in File>>): Map<String, Any> = buildMap {
    val acceptedFileTypesValidations = validations.filterIsInstance<Accepts>()

    if (acceptedFileTypesValidations.isNotEmpty()) {
        // All Accepts validations must hold, so their type sets are intersected. For example, {a,
        // b} and {b, c} give {b}.
        val acceptedFileTypes = acceptedFileTypesValidations
            .map { it.acceptedFileTypes }
            .reduce { accumulator, fileTypes -> accumulator intersect fileTypes }

        put("acceptedFileTypes", acceptedFileTypes.toTypedArray())
    }
}
