/*
 * Runs every built-in validation on one value it accepts and one it rejects. It checks that only
 * Required reports missing values, and that MatchesComputedValue works with both a plain and a
 * stateful computed value. The first two tests call runValidation with no schema, while the last
 * one validates a whole Line through its ClassSchema.
 */
package tech.elrator.kform.validations

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.gciatto.kt.math.BigDecimal
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.ComputedValueContext
import tech.elrator.kform.StatefulComputedValue
import tech.elrator.kform.Validation
import tech.elrator.kform.ValidationError
import tech.elrator.kform.ValidationIssueSeverity
import tech.elrator.kform.ValidationWarning
import tech.elrator.kform.datatypes.File
import tech.elrator.kform.datatypes.emptyPlaceholderFile
import tech.elrator.kform.datatypes.tableOf
import tech.elrator.kform.schemas.ClassSchema
import tech.elrator.kform.schemas.IntSchema
import tech.elrator.kform.test.runValidation
import tech.elrator.kform.validate

/**
 * total and twice are checked against values computed from qty and price.
 */
class Line(var qty: Int = 0, var price: Int = 0, var total: Int = 0, var twice: Int = 0)

/**
 * Computes qty times price, reading the two sibling properties through "../".
 */
class Total : ComputedValue<Int>() {
    private val ComputedValueContext.qty: Int by dependency("../qty")
    private val ComputedValueContext.price: Int by dependency("../price")

    override suspend fun ComputedValueContext.compute(): Int = qty * price
}

/** Twice the quantity, kept in its state. */
class TwiceQty : StatefulComputedValue<Int, Int>() {
    private val ComputedValueContext.qty: Int by dependency("../qty")

    init {
        // Registers an observer on the same qty path that the dependency reads.
        addObserver<Int>("../qty") { it.value ?: this }
    }

    /**
     * The state starts as qty, and the result is twice the state: a qty of 3 gives 6.
     */
    override suspend fun ComputedValueContext.initState(): Int = qty
    override suspend fun ComputedValueContext.computeFromState(state: Int): Int = 2 * state
}

class BuiltInValidationsTest {
    /**
     * The cast lets validations of any type run on an Any? value; each case below pairs a
     * validation with values of the type it expects.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun issues(validation: Validation<*>, value: Any?) =
        runValidation(validation as Validation<Any?>, value).toList()

    @Test
    fun everyBuiltInValidationPassesAndFails() = runTest {
        val pdf = File("a.pdf", ByteArray(3), "application/pdf")
        val cases = listOf<Triple<Validation<*>, Any?, Any?>>(
            Triple(Required(), "x", null),
            Triple(OneOf<String, String>(setOf("a", "b")), "a", "c"),
            Triple(NotOneOf<String, String>(setOf("a")), "b", "a"),
            Triple(MustEqual<String, String>("a"), "a", "b"),
            Triple(MustNotEqual<String, String>("a"), "b", "a"),
            Triple(Min(2), 2, 1),
            Triple(Max(2), 2, 3),
            Triple(ExclusiveMin(2), 3, 2),
            Triple(ExclusiveMax(2), 1, 2),
            Triple(MinSize<List<Int>>(2), listOf(1, 2), listOf(1)),
            Triple(MaxSize<Any>(1), tableOf(1), tableOf(1, 2)),
            Triple(Size<File>(3), pdf, File("b", ByteArray(2))),
            Triple(MinLength(2), "ab", "a"),
            Triple(MaxLength(2), "ab", "abc"),
            Triple(Length(2), "ab", "abc"),
            Triple(Matches("[0-9]+"), "12", "12a"),
            Triple(MatchesEmail(), "a.b@c.de", "a@b@c"),
            Triple(Scale(2), BigDecimal.of("1.50"), BigDecimal.of("1.5")),
            Triple(Accepts(setOf("image/*", "text/csv")), File("p.png", ByteArray(1), "image/png"), pdf),
        )
        for ((validation, passing, failing) in cases) {
            assertEquals(emptyList(), issues(validation, passing), "$validation on $passing")
            assertEquals(1, issues(validation, failing).size, "$validation on $failing")
        }
        // Given a code and a severity, Min reports a warning with that code and puts value and min
        // as strings in its data.
        assertEquals(
            listOf(ValidationWarning("rangeUnderflow", mapOf("value" to "1", "min" to "2"))),
            issues(Min(2, "rangeUnderflow", ValidationIssueSeverity.Warning), 1),
        )
    }

    @Test
    fun onlyRequiredFlagsAMissingValue() = runTest {
        // Null, the empty string and the empty placeholder file all count as missing for Required.
        for (missing in listOf(null, "", emptyPlaceholderFile())) {
            assertEquals(listOf(ValidationError("valueMissing")), issues(Required(), missing))
        }
        // Other validations pass a missing value, even one they would otherwise reject, such as
        // MinLength(2) on "" or MustEqual("a") on "".
        val others = listOf<Pair<Validation<*>, Any?>>(
            OneOf<String?, String>(setOf("a")) to null, MustEqual<String, String>("a") to "",
            MinLength(2) to "", Length(2) to "", Accepts(setOf("text/csv")) to emptyPlaceholderFile(),
        )
        for ((validation, missing) in others) assertEquals(emptyList(), issues(validation, missing), "$validation")
    }

    @Test
    fun matchesPlainAndStatefulComputedValues() = runTest {
        val schema = ClassSchema<Line> {
            Line::qty { IntSchema() }
            Line::price { IntSchema() }
            Line::total { IntSchema(MatchesComputedValue.create(Total())) }
            Line::twice { IntSchema(MatchesComputedValue.create(TwiceQty())) }
        }
        // With qty 2 and price 3, the stored total 6 and twice 4 both match their computed values.
        val line = Line(qty = 2, price = 3, total = 6, twice = 4)
        assertEquals(emptyList(), validate(schema, line).toList())
        // Once qty is 3, total should be 9 and twice 6, and each mismatch is reported at its path
        // with the stored and the computed value.
        line.qty = 3
        assertEquals(
            listOf("/total {value=6, computedValue=9}", "/twice {value=4, computedValue=6}"),
            validate(schema, line).map { "${it.path} ${it.data}" }.toList(),
        )
    }
}
