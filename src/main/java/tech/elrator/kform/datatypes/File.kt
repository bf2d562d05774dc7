package tech.elrator.kform.datatypes

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class File @JvmOverloads constructor(
    val name: String = DEFAULT_FILE_NAME, // Default name if none provided
    val data: ByteArray = ByteArray(0), // Default to empty ByteArray
    val type: String? = null
) {
    init {
        require(name.isNotEmpty()) { "File name cannot be empty." }
    }

    @JvmOverloads
    constructor(data: ByteArray, type: String? = null) : this(DEFAULT_FILE_NAME, data, type)

    /** Size of the file's data in bytes. */
    val size: Int
        get() = data.size

    /**
     * Serializer for [File] that encodes its data as a Base64 string, using a surrogate class
     * for the serialized representation.
     */
    @OptIn(ExperimentalEncodingApi::class)
    object Base64Serializer : KSerializer<File> {
        @Serializable
        @SerialName("tech.elrator.kform.datatypes.File") // Same serial name as the data class
        private class Surrogate( // Minimal surrogate for the Base64 representation
            val name: String,
            val data: String = "",
            val type: String? = null,
        )

        /**
         * Reusing the surrogate's descriptor makes the schema match what is actually written: data
         * as a string, not a byte list.
         */
        override val descriptor: SerialDescriptor = Surrogate.serializer().descriptor

        override fun serialize(encoder: Encoder, value: File) {
            val surrogate = Surrogate(
                name = value.name,
                data = Base64.Default.encode(value.data),
                type = value.type,
            )
            encoder.encodeSerializableValue(Surrogate.serializer(), surrogate)
        }

        override fun deserialize(decoder: Decoder): File {
            val surrogate = decoder.decodeSerializableValue(Surrogate.serializer())
            // Goes through the primary constructor, so an empty decoded name fails the init check,
            // and a malformed Base64 string throws during decode.
            return File(
                name = surrogate.name,
                data = Base64.Default.decode(surrogate.data),
                type = surrogate.type
            )
        }
    }

    /**
     * Byte arrays otherwise compare by reference, so two files with equal bytes would differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is File) return false

        return name == other.name &&
                data.contentEquals(other.data) && // Content equality for ByteArray
                type == other.type
    }

    /**
     * Must use the same content-based fields as equals, or equal files could land in different
     * hash buckets.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + data.contentHashCode() // Content hash code for ByteArray
        result = 31 * result + (type?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Shows only the byte count, never the contents.
        return "File(name=$name, data=ByteArray(size=${data.size})${if (type != null) ", type=$type" else ""})"
    }

    companion object {
        const val DEFAULT_FILE_NAME: String = "unnamed_file" // Default name if none provided
        /**
         * Every caller gets this same instance, so its byte array is shared.
         */
        internal val EMPTY_PLACEHOLDER_FILE = File(
            name = "empty_file",
            data = ByteArray(0),
            type = null
        )
    }
}
