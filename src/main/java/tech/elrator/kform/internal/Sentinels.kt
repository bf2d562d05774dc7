package tech.elrator.kform.internal

/**
 * Stands for "the schema's initial value" where a value to set is expected; compared with `===`.
 */
internal object INITIAL_VALUE {
    override fun toString(): String = "INITIAL_VALUE"
}

/**
 * Stands for a form value that has not been initialised yet; compared with `===`.
 */
internal object UNINITIALIZED {
    override fun toString(): String = "UNINITIALIZED"
}
