/*
 * Converts BigDecimal values to and from their text form for kotlinx.serialization.
 */
package tech.elrator.kform.datatypes

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.gciatto.kt.math.BigDecimal

/** Serializes a [BigDecimal] as its decimal text, e.g. with `@Serializable(with = BigDecimalSerializer::class)`. */
class BigDecimalSerializer : KSerializer<BigDecimal> {
    /**
     * The STRING primitive kind makes formats such as JSON write a quoted string, so the digits
     * never pass through a floating-point number.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("org.gciatto.kt.math.BigDecimal", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: BigDecimal) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): BigDecimal {
        // Reverses serialize: the text written by toString is parsed back with BigDecimal.of.
        return BigDecimal.of(decoder.decodeString())
    }
}
