package tech.elrator.kform.test

/**
 * The detail message of a failed assertion followed by ". ", to go before the assertion's own
 * text; nothing when there is no message.
 */
internal fun String?.messagePrefix(): String = if (this == null) "" else "$this. "
