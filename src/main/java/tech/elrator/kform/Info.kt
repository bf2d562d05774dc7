/*
 * Immutable snapshot of one form value: its schema and paths, dirty and touched flags, validation
 * issues and statuses.
 */
package tech.elrator.kform

public data class Info<T>(
    public val value: T,
    public val schema: Schema<T?>,
    public val path: AbsolutePath,
    public val schemaPath: AbsolutePath,
    public val dirty: Boolean,
    public val touched: Boolean,
    public val issues: List<ValidationIssue>,
    public val validationStatus: ValidationStatus,
    public val displayStatus: DisplayStatus
)
