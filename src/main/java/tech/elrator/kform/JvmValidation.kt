package tech.elrator.kform

/**
 * Base class for validations written in Java, such as [SyncValidation].
 */
public abstract class JvmValidation<T> : Validation<T>()
