package tech.elrator.kform.internal

import kotlinx.coroutines.CompletableDeferred
import tech.elrator.kform.CollectionState
import tech.elrator.kform.DisplayStatus
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.ParentState
import tech.elrator.kform.State
import tech.elrator.kform.ValidationIssueSeverity
import tech.elrator.kform.ValidationStatus

/**
 * State of one value of a managed form: touched and dirty flags, validation status, the cached
 * issues of each of its [nValidations] validations, its external issues, and the deferred states
 * of its stateful validations and stateful computed value.
 */
internal open class StateImpl(nValidations: Int, nStatefulValidations: Int) : State {
    var isTouched: Boolean = false
    var isDirty: Boolean = false
    var validationStatus: ValidationStatus = ValidationStatus.Unvalidated

    // Indexed by validation index; null means "not validated since the last invalidation".
    private val cachedIssues = arrayOfNulls<List<LocatedValidationIssue>>(nValidations)
    private val _externalIssues = mutableListOf<LocatedValidationIssue>()
    val externalIssues: List<LocatedValidationIssue> get() = _externalIssues

    // Indexed by stateful validation index; created lazily on first validation.
    private val statefulValidationDeferredStates = arrayOfNulls<CompletableDeferred<Any?>>(nStatefulValidations)
    var statefulComputedValueDeferredState: CompletableDeferred<Any?>? = null

    fun getCachedIssues(validationIndex: Int): List<LocatedValidationIssue>? = cachedIssues[validationIndex]

    fun setCachedIssues(validationIndex: Int, issues: List<LocatedValidationIssue>?) {
        cachedIssues[validationIndex] = issues
    }

    fun removeCachedIssues() = cachedIssues.fill(null)

    fun removeCachedIssues(validationIndex: Int) {
        cachedIssues[validationIndex] = null
    }

    fun addExternalIssue(issue: LocatedValidationIssue) {
        _externalIssues.add(issue)
    }

    fun removeExternalIssue(issue: LocatedValidationIssue): Boolean = _externalIssues.remove(issue)

    /** Removes the external issues with [code] (all when null) and returns them. */
    fun removeExternalIssues(code: String? = null): List<LocatedValidationIssue> {
        val removed = _externalIssues.filter { code == null || it.code == code }
        _externalIssues.removeAll(removed)
        return removed
    }

    /** Cached validation issues, in validation order, then external issues. */
    fun issues(): List<LocatedValidationIssue> = cachedIssues.flatMap { it.orEmpty() } + _externalIssues

    fun dominantIssueSeverity(): ValidationIssueSeverity? {
        val issues = issues()
        return when {
            issues.any { it.severity == ValidationIssueSeverity.Error } -> ValidationIssueSeverity.Error
            issues.isNotEmpty() -> ValidationIssueSeverity.Warning
            else -> null
        }
    }

    /** What the value displays of its own issues: only touched values display them. */
    fun localDisplayStatus(): DisplayStatus =
        if (!isTouched) DisplayStatus.Valid
        else when (dominantIssueSeverity()) {
            ValidationIssueSeverity.Error -> DisplayStatus.Error
            ValidationIssueSeverity.Warning -> DisplayStatus.Warning
            null -> DisplayStatus.Valid
        }

    open fun displayStatus(): DisplayStatus = localDisplayStatus()

    fun getStatefulValidationDeferredState(statefulValidationIndex: Int): CompletableDeferred<Any?>? =
        statefulValidationDeferredStates[statefulValidationIndex]

    fun setStatefulValidationDeferredState(statefulValidationIndex: Int, deferredState: CompletableDeferred<Any?>?) {
        statefulValidationDeferredStates[statefulValidationIndex] = deferredState
    }

    /**
     * Drops the issues of a state removed from the tree. The deferred states stay readable, since
     * their destruction is launched after this.
     */
    fun destroy() {
        removeCachedIssues()
        _externalIssues.clear()
    }
}

/** State of a parent value, counting its descendants (at any depth) that display issues. */
internal open class ParentStateImpl(
    childrenStates: ParentState,
    nValidations: Int,
    nStatefulValidations: Int
) : StateImpl(nValidations, nStatefulValidations), ParentState by childrenStates {
    var descendantsDisplayingErrors: Int = 0
    var descendantsDisplayingWarnings: Int = 0

    /** The worse of the local status and the descendants' issues; [DisplayStatus.Valid] if untouched. */
    override fun displayStatus(): DisplayStatus = when {
        !isTouched -> DisplayStatus.Valid
        descendantsDisplayingErrors > 0 -> DisplayStatus.Error
        descendantsDisplayingWarnings > 0 -> maxOf(localDisplayStatus(), DisplayStatus.Warning)
        else -> localDisplayStatus()
    }
}

/** State of a collection value. */
internal class CollectionStateImpl(
    childrenStates: CollectionState,
    nValidations: Int,
    nStatefulValidations: Int
) : ParentStateImpl(childrenStates, nValidations, nStatefulValidations), CollectionState by childrenStates
