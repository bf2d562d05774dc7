package tech.elrator.kform.validations

/**
 * The scopes in which a scoped validation runs.
 */
public class ValidationScopes<TScope>(public val scopes: Set<TScope?>) {
    /** Whether a validation runs in [scope]. */
    public fun allows(scope: TScope?): Boolean = scope in scopes

    override fun toString(): String = "ValidationScopes($scopes)"

    public companion object {
        /** The given scopes. */
        @JvmStatic
        public fun <TScope> of(vararg scopes: TScope?): ValidationScopes<TScope> = ValidationScopes(scopes.toSet())
    }
}
