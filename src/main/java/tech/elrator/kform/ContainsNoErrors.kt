package tech.elrator.kform

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Returns `true` if no issue of this flow is an error (failures count as errors, warnings do not).
 * Collection stops at the first error.
 */
public suspend fun Flow<LocatedValidationIssue>.containsNoErrors(): Boolean =
    firstOrNull { it.severity == ValidationIssueSeverity.Error } == null
