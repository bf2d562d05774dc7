/*
 * Tests validations written by users. A StatefulValidation builds and destroys its state once per
 * run, a SyncValidation appends issues to a list, and the scoped forms run only when the external
 * context "scope" names one of their scopes. AtMost counts its destroyState calls, so the tests
 * can check how many states their runs went through.
 */
package tech.elrator.kform.validations

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import tech.elrator.kform.StatefulValidation
import tech.elrator.kform.SyncValidation
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationError
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.test.runValidation

/** Flags values above the bound it keeps as its state; counts the states it destroys. */
class AtMost(private val bound: Int) : StatefulValidation<Int, Int>() {
    /**
     * The number of destroyState calls, read by the tests.
     */
    var destroyed = 0

    /**
     * The state is simply the bound given to the constructor.
     */
    override suspend fun ValidationContext.initState(): Int = bound
    override suspend fun destroyState(state: Int) {
        destroyed++
    }

    override fun ValidationContext.validateFromState(state: Int): Flow<ValidationIssue> = flow {
        if (value > state) emit(ValidationError("above"))
    }
}

class CustomValidationsTest {
    @Test
    fun scopedValidationsRunOnlyInAllowedScopes() = runTest {
        val strict = ValidationScopes.of("strict")
        val sync = object : ScopedSyncValidation<Int, String>() {
            override val scopes = strict
            override fun scopedValidate(context: ValidationContext, issues: MutableList<ValidationIssue>) {
                issues += ValidationError("sync")
            }
        }
        val atMost = AtMost(2)
        // Min(5) and AtMost(2) both reject 3, and the sync validation always adds an issue, so
        // each reports exactly one issue when its scope allows it to run.
        val scoped = listOf<Validation<Int>>(ScopedValidation.create(Min(5), strict), ScopedValidation.create(atMost, strict), sync)
        for (validation in scoped) {
            assertEquals(1, runValidation(validation, 3, externalContexts = mapOf("scope" to "strict")).toList().size, "$validation")
            // Under the scope "lax", or with no scope context at all, nothing runs and no issue is
            // reported.
            assertEquals(0, runValidation(validation, 3, externalContexts = mapOf("scope" to "lax")).toList().size, "$validation")
            assertEquals(0, runValidation(validation, 3).toList().size, "$validation")
        }
        // The allowed run goes through scopedValidate, which destroys the state it built.
        assertEquals(1, atMost.destroyed)
    }

    @Test
    fun statefulAndSyncValidationsReportTheirIssues() = runTest {
        val atMost = AtMost(2)
        // 3 is above the bound 2, but 2 itself passes, since the check is strictly greater.
        assertEquals(listOf(ValidationError("above")), runValidation(atMost, 3).toList())
        assertEquals(emptyList(), runValidation(atMost, 2).toList())
        // Each run builds its own state and destroys it.
        assertEquals(2, atMost.destroyed)
        val sync = object : SyncValidation<Int>() {
            override fun validate(context: ValidationContext, issues: MutableList<ValidationIssue>) {
                issues += ValidationError("first")
                // context.value reads the validated value, here 7, and it goes into the data as
                // text.
                issues += ValidationError("second", mapOf("value" to "${context.value<Int>()}"))
            }
        }
        // Issues come out in the order that validate added them.
        assertEquals(listOf(ValidationError("first"), ValidationError("second", mapOf("value" to "7"))), runValidation(sync, 7).toList())
    }
}
