package tech.elrator.kform.schemas

import kotlin.enums.enumEntries
import kotlin.reflect.KClass
import kotlin.reflect.KType
import tech.elrator.kform.TypeInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.schemas.util.commonRestrictions

/**
 * A [Schema] for values of the enum type [T].
 *
 * ## Key Features
 *
 * *   **Type Safety**: Values are constants of the enum [T].
 * *   **Defaults**: Without an explicit initial value, the first enum constant is used.
 */
public open class EnumSchema<T : Enum<T>> @PublishedApi internal constructor(
    public val kClass: KClass<T>,
    validations: Iterable<Validation<in T>> = emptyList(),
    override val initialValue: T,
) : AbstractSimpleSchema<T>(validations) {

    override val typeInfo: TypeInfo = TypeInfo(
        kClass = kClass,
        restrictions = commonRestrictions(validations),
    )

    /**
     * Passes for any class the initial value is an instance of, so the enum class itself, Enum and
     * Any all count. A classifier that is not a class, such as a type parameter, yields false.
     */
    override fun assignableTo(type: KType): Boolean {
        val kc = type.classifier as? KClass<*>
        return kc?.isInstance(initialValue) ?: false
    }

    public companion object Companion {
        @JvmStatic
        @JvmOverloads
        @JvmName("create")
        public inline fun <reified T : Enum<T>> create(
            validations: Iterable<Validation<in T>> = emptyList(),
            initialValue: T = enumEntries<T>().first(),
        ): EnumSchema<T> =
            EnumSchema(T::class, validations, initialValue)

        /**
         * The vararg overload shares the JVM name "create" and only wraps the array as an
         * Iterable.
         */
        @JvmStatic
        @JvmOverloads
        @JvmName("create")
        public inline fun <reified T : Enum<T>> create(
            vararg validations: Validation<in T>,
            initialValue: T = enumEntries<T>().first(),
        ): EnumSchema<T> =
            EnumSchema.create(validations.asIterable(), initialValue)
    }
}
