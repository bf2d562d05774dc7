/*
 * Validations that recompute a computed value and compare the result with the field's value, one
 * form for plain and one for stateful computed values. Each forwards the computed value's
 * dependencies and external context dependencies, so the validation context it receives offers
 * what computedValueContext() needs to run the computation. Issues are built inside a flow
 * builder, so the computation runs only when the returned flow is collected. At most one issue is
 * emitted, with both values passed through toString.
 */
package tech.elrator.kform.validations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.DependencyInfo
import tech.elrator.kform.Observer
import tech.elrator.kform.StatefulComputedValue
import tech.elrator.kform.StatefulValidation
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssue
import tech.elrator.kform.ValidationIssueSeverity

/**
 * Reports an issue when the value differs from what [computedValue] computes; its dependencies
 * are the computed value's.
 */
public class MatchesStatelessComputedValue<T> @JvmOverloads constructor(
    override val computedValue: ComputedValue<T>,
    override val code: String = MatchesComputedValue.DEFAULT_CODE,
    override val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error,
) : Validation<T>(), MatchesComputedValue<T> {
    override val dependencies: Map<String, DependencyInfo> get() = computedValue.dependencies
    override val externalContextDependencies: Set<String> get() = computedValue.externalContextDependencies

    override fun ValidationContext.validate(): Flow<ValidationIssue> = flow {
        val computed = with(computedValue) { computedValueContext().compute() }
        if (value != computed) {
            emit(ValidationIssue.create(code, severity, mapOf("value" to value.toString(), "computedValue" to computed.toString())))
        }
    }

    override fun toString(): String = "MatchesComputedValue($computedValue)"
}

/**
 * Reports an issue when the value differs from what the stateful [computedValue] computes from
 * its state; dependencies, observers and state are the computed value's.
 */
@Suppress("UNCHECKED_CAST")
public class MatchesStatefulComputedValue<T> @JvmOverloads constructor(
    override val computedValue: StatefulComputedValue<T, *>,
    override val code: String = MatchesComputedValue.DEFAULT_CODE,
    override val severity: ValidationIssueSeverity = ValidationIssueSeverity.Error,
) : StatefulValidation<T, Any?>(), MatchesComputedValue<T> {
    /**
     * This unchecked cast lets the computed value's state, whatever its type, be held as this
     * validation's Any? state and handed back unchanged.
     */
    private val statefulComputedValue = computedValue as StatefulComputedValue<T, Any?>

    override val dependencies: Map<String, DependencyInfo> get() = computedValue.dependencies
    override val externalContextDependencies: Set<String> get() = computedValue.externalContextDependencies
    /**
     * Observers, initState and destroyState all delegate to the computed value, so the state kept
     * for this validation is created, updated and disposed of exactly as the computed value's own
     * state would be.
     */
    override val observers: List<Observer<*, Any?>> get() = statefulComputedValue.observers

    override suspend fun ValidationContext.initState(): Any? =
        with(statefulComputedValue) { computedValueContext().initState() }

    override suspend fun destroyState(state: Any?): Unit = statefulComputedValue.destroyState(state)

    override fun ValidationContext.validateFromState(state: Any?): Flow<ValidationIssue> = flow {
        // The result is read from the kept state rather than recomputed from dependencies. The
        // equality comparison and the issue match the stateless form.
        val computed = with(statefulComputedValue) { computedValueContext().computeFromState(state) }
        if (value != computed) {
            emit(ValidationIssue.create(code, severity, mapOf("value" to value.toString(), "computedValue" to computed.toString())))
        }
    }

    override fun toString(): String = "MatchesComputedValue($computedValue)"
}
