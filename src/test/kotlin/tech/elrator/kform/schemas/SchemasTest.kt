/*
 * Tests schemas built from property references. It checks which paths a schema and a value expose,
 * the rules ClassSchema enforces when it is built, the restrictions that typeInfo gathers from
 * validations, and how fromAny converts loose input. schemaInfo walks the schema and shows
 * collection elements as `*`. valueInfo walks a concrete value and reports each element under both
 * its real path and its schema path.
 */
package tech.elrator.kform.schemas

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Instant
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.gciatto.kt.math.BigDecimal
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.datatypes.tableOf
import tech.elrator.kform.schemaInfo
import tech.elrator.kform.validations.Max
import tech.elrator.kform.validations.MaxSize
import tech.elrator.kform.validations.Min
import tech.elrator.kform.validations.MinSize
import tech.elrator.kform.validations.Scale
import tech.elrator.kform.valueInfo

class Address(var street: Int = 0, var zip: Int = 0)

// scores and rows are no constructor parameters, so they are set after construction.
class Person(var age: Int, var address: Address = Address()) {
    var scores: List<Int> = ArrayList()
    var rows: Table<Int> = tableOf()
}

/**
 * addressSchema is shared twice: as a nested schema inside personSchema and as the element schema
 * of the list below.
 */
val addressSchema = ClassSchema<Address> {
    Address::street { IntSchema() }
    Address::zip { IntSchema() }
}

/**
 * Every property has a schema here, including age, which the constructor requires; the failing
 * case in classSchemaRulesHoldUnderAList leaves it out.
 */
val personSchema = ClassSchema<Person> {
    Person::age { IntSchema(Min(0)) }
    Person::address { addressSchema }
    Person::scores { ListSchema { IntSchema() } }
    Person::rows { TableSchema { IntSchema() } }
}

class SchemasTest {
    @Test
    fun describesAFormWhoseWildcardsReachEveryField() = runTest {
        // Paths come depth-first in property declaration order, so /address/street and
        // /address/zip come before /scores, and each list or table adds a `*` child.
        assertEquals(
            listOf("/", "/age", "/address", "/address/street", "/address/zip", "/scores", "/scores/*", "/rows", "/rows/*"),
            schemaInfo(personSchema).map { it.path.toString() }.toList(),
        )
        // The single list element and the single table row both get id 0, which is how they appear
        // in the expected paths below.
        val p = Person(0).apply {
            scores = arrayListOf(7)
            rows = tableOf(8)
        }
        // Rows and elements keep their id in the path and are `*` in the schema path.
        assertEquals(
            listOf("/", "/age", "/address", "/address/street", "/address/zip", "/scores", "/scores/0 /scores/*", "/rows", "/rows/0 /rows/*"),
            valueInfo(personSchema, p).map {
                // Fields whose path equals their schema path print once; only the element and the
                // row print both paths.
                if (it.path == it.schemaPath) "${it.path}" else "${it.path} ${it.schemaPath}"
            }.toList(),
        )
    }

    @Test
    fun classSchemaRulesHoldUnderAList() {
        val form = ListSchema { addressSchema }
        // The queried path keeps the concrete index and property; the schema path has `*`.
        assertEquals(
            listOf("/*/street /3/street", "/*/zip /3/zip"),
            schemaInfo(form, "/3/*").map { "${it.path} ${it.queriedPath}" }.toList(),
        )
        // Declaring the same property twice makes the builder throw.
        assertFailsWith<IllegalArgumentException> {
            ClassSchema<Address> {
                Address::zip { IntSchema() }
                Address::zip { IntSchema() }
            }
        }
        // age is a required constructor parameter without a schema.
        val ex = assertFailsWith<IllegalArgumentException> {
            ClassSchema<Person> { Person::address { addressSchema } }
        }
        assertEquals(true, ex.message?.contains("age"))
    }

    @Test
    fun typeInfoCarriesRestrictionsOfTheValidations() {
        // Of Max(20) and Max(10), restrictions reports 10, which is both the later and the smaller
        // bound; Min gives min 1.
        assertEquals(mapOf("min" to 1, "max" to 10), IntSchema(Min(1), Max(20), Max(10)).typeInfo.restrictions)
        val list = ListSchema<Int, IntSchema>(listOf(MinSize(1), MaxSize(3))) { IntSchema() }
        assertEquals("List<Int>", list.typeInfo.toString())
        assertEquals(mapOf("minSize" to 1, "maxSize" to 3), list.typeInfo.restrictions)
        val decimal = BigDecimalSchema(Scale(2))
        assertEquals(2, decimal.typeInfo.restrictions["scale"])
        // Scale(2) sets the scale of the initial value as well as adding a restriction.
        assertEquals(2, decimal.initialValue.scale)
    }

    @Test
    fun fromAnyConvertsNumbersAndStrings() = runTest {
        // The Double 3.9 becomes 3, so the fraction is dropped rather than rounded up.
        assertEquals(3, IntSchema().fromAny(3.9))
        assertEquals(42, IntSchema().fromAny("42"))
        assertEquals(1.5f, FloatSchema().fromAny("1.5"))
        assertEquals(2f, FloatSchema().fromAny(2L))
        val second = Instant.fromEpochMilliseconds(1000)
        // An Int is read as milliseconds since the epoch, so 1000 is the same instant as the ISO
        // text one second after 1970 began.
        assertEquals(second, InstantSchema().fromAny(1000))
        assertEquals(second, InstantSchema().fromAny("1970-01-01T00:00:01Z"))
        assertEquals(BigDecimal.of("1.25"), BigDecimalSchema().fromAny("1.25"))
        // None of these schemas can convert a list, and each throws IllegalArgumentException.
        for (schema in listOf(IntSchema(), FloatSchema(), InstantSchema(), BigDecimalSchema())) {
            assertFailsWith<IllegalArgumentException> { schema.fromAny(listOf(1)) }
        }
    }
}
