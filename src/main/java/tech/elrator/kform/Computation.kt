package tech.elrator.kform

/**
 * Something computed from a form value, such as a validation or a computed value, together with
 * what it reads besides that value.
 */
public interface Computation {
    /** Dependencies by key; each path is relative to the path of the computation. */
    public val dependencies: Map<String, DependencyInfo>

    /** Names of the external contexts the computation reads. */
    public val externalContextDependencies: Set<String>
}
