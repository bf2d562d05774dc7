package tech.elrator.kform

/**
 * Marks API meant for code that extends the form library rather than uses it.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class FormApi
