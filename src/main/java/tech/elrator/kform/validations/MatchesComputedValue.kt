/*
 * Describes a validation built around a computed value, with the code and severity it reports, and
 * provides a factory that picks its implementation. A helper turns a validation context into a
 * computed-value context.
 */
package tech.elrator.kform.validations

import tech.elrator.kform.Computation
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.StatefulComputedValue
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationContext
import tech.elrator.kform.ValidationIssueSeverity

public interface MatchesComputedValue<T> : Computation {

    public val computedValue: ComputedValue<T>

    public val code: String

    public val severity: ValidationIssueSeverity

    public companion object {

        public const val DEFAULT_CODE: String = "computedValueMismatch"

        /**
         * These annotations let Java call MatchesComputedValue.create statically, with trailing
         * defaults omitted.
         */
        @JvmStatic
        @JvmOverloads
        @JvmName("create")
        public fun <T> create(
                computedValue: ComputedValue<T>,
                code: String = DEFAULT_CODE,
                severity: ValidationIssueSeverity = ValidationIssueSeverity.Error
        ): Validation<T> =
                if (computedValue is StatefulComputedValue<T, *>)
                    /**
                     * The runtime type check decides the variant: a StatefulComputedValue gets the
                     * stateful class, any other computed value the stateless one, with code and
                     * severity passed unchanged.
                     */
                    MatchesStatefulComputedValue(
                            computedValue = computedValue,
                            code = code,
                            severity = severity
                    )
                else
                    MatchesStatelessComputedValue(
                            computedValue = computedValue,
                            code = code,
                            severity = severity
                    )
    }
}

/**
 * Copies the schema, paths, dependency info and external contexts into a new ComputedValueContext
 * so a computed value can be evaluated during validation; the schema is read by calling schema()
 * each time.
 */
internal fun ValidationContext.computedValueContext(): ComputedValueContext =
    ComputedValueContext(
        schema = schema(),
        path = path,
        schemaPath = schemaPath,
        dependenciesInfo = dependenciesInfo,
        externalContexts = externalContexts
    )
