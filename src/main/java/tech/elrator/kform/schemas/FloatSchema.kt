/*
 * Describes a Float form value. typeInfo merges common and comparable-bound restrictions drawn
 * from the validations, assignableTo checks declared types, and fromAny coerces loosely typed
 * input to Float.
 */
package tech.elrator.kform.schemas

import kotlin.reflect.KClass
import kotlin.reflect.KType
import tech.elrator.kform.TypeInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.schemas.util.commonRestrictions
import tech.elrator.kform.schemas.util.comparableBoundsRestrictions

/**
 * A [Schema] that validates a [Float] value.
 *
 * ## Key Features
 *
 * *   Supports common validations and comparable-bound validations.
 * *   Automatic type conversion from [Number] and [String].
 */
public open class FloatSchema(
    validations: Iterable<Validation<in Float>> = emptyList(),
    override val initialValue: Float = 0.0f,
) : AbstractSimpleSchema<Float>(validations) {

    override val typeInfo: TypeInfo = TypeInfo(
        kClass = Float::class,
        restrictions = commonRestrictions(validations) +
            comparableBoundsRestrictions(validations)
    )

    public constructor(
        vararg validations: Validation<in Float>,
        initialValue: Float = 0.0f
    ) : this(validations.asIterable(), initialValue)

    /**
     * True when the type's class accepts a Float, so Float, Number and Any pass while Double
     * fails. Nullability is not checked because only the classifier is read.
     */
    override fun assignableTo(type: KType): Boolean {
        val kc = type.classifier as? KClass<*>
        return kc?.isInstance(0f) ?: false
    }

    /**
     * Numbers narrow through toFloat, so a Double loses precision. Non-numeric strings make
     * toFloat throw NumberFormatException, and null or any other type throws
     * IllegalArgumentException.
     */
    override suspend fun fromAny(value: Any?): Float {
        return when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloat()
            else -> throw IllegalArgumentException("Cannot convert value '$value' to Float.")
        }
    }
}
