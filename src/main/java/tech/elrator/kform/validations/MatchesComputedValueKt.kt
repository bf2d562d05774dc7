@file:JvmName("MatchesComputedValueKt")

package tech.elrator.kform.validations

import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.ValidationContext

/**
 * Copies this context's schema, paths, dependencies and external contexts.
 */
internal fun ValidationContext.computedValueContext(): ComputedValueContext =
    ComputedValueContext(
        schema = schema(),
        path = path,
        schemaPath = schemaPath,
        dependenciesInfo = dependenciesInfo,
        externalContexts = externalContexts
    )
