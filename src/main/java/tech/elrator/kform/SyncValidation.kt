/*
 * Adapts a list-filling, synchronous validation to the Flow-based API: all issues are collected
 * first, then emitted as a flow.
 */
package tech.elrator.kform

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

abstract class SyncValidation<T>() : JvmValidation<T>() {
    abstract fun validate(context: ValidationContext, issues: MutableList<ValidationIssue>)

    final override fun ValidationContext.validate(): Flow<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()
        validate(this, issues)
        return issues.asFlow()
    }
}
