/*
 * Converts BigInteger values to and from their text form for kotlinx.serialization.
 */
package tech.elrator.kform.datatypes

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.gciatto.kt.math.BigInteger

/** Serializes a [BigInteger] as its integer text, e.g. with `@Serializable(with = BigIntegerSerializer::class)`. */
class BigIntegerSerializer : KSerializer<BigInteger> {
    /**
     * The STRING primitive kind makes formats such as JSON write a quoted string, so values larger
     * than Long still keep every digit.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("org.gciatto.kt.math.BigInteger", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: BigInteger) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): BigInteger {
        // Reverses serialize: the text written by toString is parsed back with BigInteger.of.
        return BigInteger.of(decoder.decodeString())
    }
}
