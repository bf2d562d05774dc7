/*
 * Describes an Int form value. It merges common and comparable-bound restrictions from the
 * validations into typeInfo, checks declared types in assignableTo and coerces input in fromAny.
 */
package tech.elrator.kform.schemas

import kotlin.reflect.KClass
import kotlin.reflect.KType
import tech.elrator.kform.TypeInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.schemas.util.commonRestrictions
import tech.elrator.kform.schemas.util.comparableBoundsRestrictions

/**
 * A [Schema] that validates an [Int] value.
 *
 * ## Key Features
 *
 * *   Supports common validations and comparable-bound validations.
 * *   Automatic type conversion from [Number] and [String].
 */
public open class IntSchema(
    validations: Iterable<Validation<in Int>> = emptyList(),
    override val initialValue: Int = 0,
) : AbstractSimpleSchema<Int>(validations) {

    /**
     * Passes Int.MIN_VALUE and Int.MAX_VALUE to the bounds helper, unlike the Float and Instant
     * schemas, which rely on its defaults.
     */
    override val typeInfo: TypeInfo = TypeInfo(
        kClass = Int::class,
        restrictions = commonRestrictions(validations) +
            comparableBoundsRestrictions(validations, Int.MIN_VALUE, Int.MAX_VALUE)
    )

    public constructor(
        vararg validations: Validation<in Int>,
        initialValue: Int = 0
    ) : this(validations.asIterable(), initialValue)

    override fun assignableTo(type: KType): Boolean {
        val kc = type.classifier as? KClass<*>
        return kc?.isInstance(0) ?: false
    }

    /**
     * toInt truncates, so the number 3.9 becomes 3. The string "3.9" instead makes toInt throw
     * NumberFormatException, and null or any other type throws IllegalArgumentException.
     */
    override suspend fun fromAny(value: Any?): Int {
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toInt()
            else -> throw IllegalArgumentException("Cannot convert value '$value' to Int.")
        }
    }
}
