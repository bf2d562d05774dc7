/*
 * Round-trips a File and the big-number types through kotlinx JSON. File has two serializers:
 * Base64Serializer writes the bytes as one base64 string, and the default serializer only has to
 * read back what it wrote itself. The big numbers are written as JSON strings.
 */
package tech.elrator.kform.datatypes

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import org.gciatto.kt.math.BigDecimal
import org.gciatto.kt.math.BigInteger

class SerializersTest {
    @Test
    fun filesAndBigNumbersGoThroughJsonAndBack() {
        val file = File("a.txt", byteArrayOf(1, 2, 3), "text/plain")
        val base64 = Json.encodeToString(File.Base64Serializer, file)
        // The output fields come in the order name, data, type.
        assertEquals("""{"name":"a.txt","data":"AQID","type":"text/plain"}""", base64)
        assertEquals(file, Json.decodeFromString(File.Base64Serializer, base64))
        assertEquals(file, Json.decodeFromString(File.serializer(), Json.encodeToString(File.serializer(), file)))

        // Every digit survives, which a JSON number read as a double would not keep.
        val decimal = BigDecimal.of("12345678901234567890.120")
        // The trailing zero of .120 is kept as well as every digit, so the scale survives too.
        assertEquals("\"12345678901234567890.120\"", Json.encodeToString(BigDecimalSerializer(), decimal))
        assertEquals(decimal, Json.decodeFromString(BigDecimalSerializer(), "\"12345678901234567890.120\""))
        val integer = BigInteger.of("-98765432109876543210")
        // A negative integer far beyond the Long range goes through the encoder and back
        // unchanged.
        assertEquals(integer, Json.decodeFromString(BigIntegerSerializer(), Json.encodeToString(BigIntegerSerializer(), integer)))
    }
}
