/*
 * Describes a kotlin.time.Instant form value whose default is the epoch. typeInfo merges common
 * and comparable-bound restrictions from the validations. assignableTo checks declared types
 * against a sample Instant, and fromAny turns an Instant, epoch milliseconds or ISO 8601 text into
 * an Instant.
 */
package tech.elrator.kform.schemas

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.time.Instant
import tech.elrator.kform.TypeInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.schemas.util.commonRestrictions
import tech.elrator.kform.schemas.util.comparableBoundsRestrictions

/**
 * A [Schema] that validates a [Instant] value.
 *
 * The default initial value is the epoch ([DEFAULT_INITIAL_VALUE]).
 *
 * ## Key Features
 *
 * *   Supports common validations and comparable-bound validations.
 * *   Converts epoch milliseconds ([Number]) and ISO 8601 strings automatically.
 */
public open class InstantSchema(
    validations: Iterable<Validation<in Instant>> = emptyList(),
    override val initialValue: Instant = DEFAULT_INITIAL_VALUE,
) : AbstractSimpleSchema<Instant>(validations) {

    override val typeInfo: TypeInfo = TypeInfo(
        kClass = Instant::class,
        restrictions = commonRestrictions(validations) +
            comparableBoundsRestrictions(validations)
    )

    public constructor(
        vararg validations: Validation<in Instant>,
        initialValue: Instant = DEFAULT_INITIAL_VALUE
    ) : this(validations.asIterable(), initialValue)

    override fun assignableTo(type: KType): Boolean {
        val kc = type.classifier as? KClass<*>
        // The epoch constant only serves as a sample for the class test. The result is false when
        // the classifier is not a KClass.
        return kc?.isInstance(DEFAULT_INITIAL_VALUE) ?: false
    }

    override suspend fun fromAny(value: Any?): Instant {
        // Numbers are truncated to Long milliseconds, so 1500.9 becomes 1500 ms after the epoch.
        // Instant.parse throws on malformed text, and null falls through to the else branch.
        return when (value) {
            is Instant -> value
            is Number -> Instant.fromEpochMilliseconds(value.toLong())
            is String -> Instant.parse(value)
            else -> throw IllegalArgumentException("Cannot convert value '$value' to Instant.")
        }
    }

    public companion object {
        /**
         * Zero milliseconds from the epoch, which is also the default for both constructors.
         */
        public val DEFAULT_INITIAL_VALUE: Instant = Instant.fromEpochMilliseconds(0L)
    }
}
