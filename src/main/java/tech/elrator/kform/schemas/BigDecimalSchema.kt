package tech.elrator.kform.schemas

import kotlin.reflect.KClass
import kotlin.reflect.KType
import org.gciatto.kt.math.BigDecimal
import org.gciatto.kt.math.BigInteger
import tech.elrator.kform.TypeInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.schemas.util.commonRestrictions
import tech.elrator.kform.schemas.util.comparableBoundsRestrictions
import tech.elrator.kform.schemas.util.scaleRestriction
import tech.elrator.kform.validations.Scale

/**
 * A [tech.elrator.kform.Schema] that validates a [BigDecimal] value.
 *
 * The default initial value is zero in the scale the [Scale] validations require, if they agree on
 * one.
 */
open class BigDecimalSchema(
    validations: Iterable<Validation<in BigDecimal>> = emptyList(),
    override val initialValue: BigDecimal = zeroOfPreferredScale(validations),
) : AbstractSimpleSchema<BigDecimal>(validations) {

    override val typeInfo: TypeInfo = TypeInfo(
        kClass = BigDecimal::class,
        restrictions = commonRestrictions(validations) +
            comparableBoundsRestrictions(validations) +
            scaleRestriction(validations)
    )

    constructor(
        vararg validations: Validation<in BigDecimal>,
        initialValue: BigDecimal = zeroOfPreferredScale(validations.asIterable()),
    ) : this(validations.asIterable(), initialValue)

    override fun assignableTo(type: KType): Boolean =
        (type.classifier as? KClass<*>)?.isInstance(BigDecimal.ZERO) ?: false

    override suspend fun fromAny(value: Any?): BigDecimal = when (value) {
        is BigDecimal -> value
        is BigInteger -> BigDecimal.of(value)
        is Int -> BigDecimal.of(value)
        is Long -> BigDecimal.of(value)
        is Short -> BigDecimal.of(value.toInt())
        is Byte -> BigDecimal.of(value.toInt())
        // Through the decimal text, since BigDecimal.of(Double) keeps the binary expansion (0.1 gets 55 digits).
        is Double, is Float -> BigDecimal.of(value.toString())
        is String -> BigDecimal.of(value)
        else -> throw IllegalArgumentException("Cannot convert value '$value' to BigDecimal.")
    }

    companion object {
        /**
         * Zero in the scale required by the [Scale] validations when they all require the same
         * one (the rule of [scaleRestriction]), else plain zero.
         */
        @JvmStatic
        fun zeroOfPreferredScale(validations: Iterable<Validation<*>>): BigDecimal {
            val scales = validations.filterIsInstance<Scale>().map { it.requiredScale }.toSet()
            return if (scales.size == 1) BigDecimal.ZERO.setScale(scales.first()) else BigDecimal.ZERO
        }
    }
}
