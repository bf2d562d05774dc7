/*
 * Tests validation and computed values in a FormManager whose fields carry custom rules: one
 * validation throws, another reads a sibling and an external context, and a stateful one counts
 * table rows through an observer. Computed values divide by a sibling, sum a table column and
 * count changes of a field. Most tests use a manual-mode manager and run validations through
 * validate, isValid or codes; one builds an auto-mode manager and waits on its events. Issues,
 * statuses, display, external issues and external contexts are checked against these fields.
 */
package tech.elrator.kform

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.test.runTest
import tech.elrator.kform.computedvalues.SumOf
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.datatypes.tableOf
import tech.elrator.kform.schemas.ClassSchema
import tech.elrator.kform.schemas.ComputedSchema
import tech.elrator.kform.schemas.IntSchema
import tech.elrator.kform.schemas.TableSchema
import tech.elrator.kform.validations.Min

class VItem(var price: Int = 0)
class VForm(
    var ratio: Int = 0,
    var a: Int = 0,
    var b: Int = 0,
    var items: Table<VItem> = tableOf(),
    var count: Int = 0,
    var total: Int = 0,
    var changes: Int = 0,
)

/**
 * Gives an int property a computed value through the schema while keeping the int schema's
 * behaviour.
 */
class ComputedIntSchema(override val computedValue: ComputedValue<Int>) : IntSchema(), ComputedSchema<Int>

/** Fails to run on 13. */
class Explodes : Validation<Int>() {
    /**
     * check throws IllegalStateException on 13 while the flow is collected, which the manager
     * reports as a validation failure rather than an issue.
     */
    override fun ValidationContext.validate() = flow<ValidationIssue> { check(value != 13) { "13" } }
}

/** Flags values below the sibling `a` and above the external context `limit`. */
class NotBelowA : Validation<Int>() {
    /**
     * Dependency paths resolve from the validated value, so "../a" is the sibling a; limit is null
     * while no external context of that name is set.
     */
    private val ValidationContext.a: Int by dependency("../a")
    private val ValidationContext.limit: Int? by externalContextOrNull()
    override fun ValidationContext.validate() = flow {
        if (value < a) emit(ValidationError("belowA"))
        // The two checks are independent, so one value can emit both codes.
        if (limit != null && value > limit!!) emit(ValidationError("overLimit"))
    }
}

/** Flags more than two rows, counting the rows added and removed since its first run. */
class AtMostTwoRows : StatefulValidation<Int, Int>() {
    init {
        // Maps each event on the items table to a new state from the current one (this): an Add
        // adds 1, a Remove subtracts 1 and any other event keeps it.
        addObserver<Table<VItem>>("../items") { e ->
            when (e) {
                is ValueEvent.Add<*, *> -> this + 1
                is ValueEvent.Remove<*, *> -> this - 1
                else -> this
            }
        }
    }

    override suspend fun ValidationContext.initState() = 0
    override fun ValidationContext.validateFromState(state: Int) = flow {
        // Three appended rows give state 3 and the tooManyRows error; removing one brings it to 2,
        // which passes.
        if (state > 2) emit(ValidationError("tooManyRows"))
    }
}

/** Throws while `a` is 0. */
class HundredOverA : ComputedValue<Int>() {
    private val ComputedValueContext.a: Int by dependency("../a")
    /**
     * While a is 0 the integer division throws ArithmeticException; the test expects ratio to keep
     * its old value 0.
     */
    override suspend fun ComputedValueContext.compute() = 100 / a
}

/** Counts the changes of `a`. */
class CountChanges : StatefulComputedValue<Int, Int>() {
    init {
        // Only Change events on a are counted; the state starts at 0 and is itself the computed
        // value.
        addObserver<Int>("../a") { e -> if (e is ValueEvent.Change<*>) this + 1 else this }
    }

    override suspend fun ComputedValueContext.initState() = 0
    override suspend fun ComputedValueContext.computeFromState(state: Int) = state
}

private val vFormSchema = ClassSchema<VForm> {
    VForm::ratio { ComputedIntSchema(HundredOverA()) }
    VForm::a { IntSchema(Min(0), Explodes()) }
    VForm::b { IntSchema(NotBelowA()) }
    VForm::items { TableSchema { ClassSchema<VItem> { VItem::price { IntSchema() } } } }
    VForm::count { IntSchema(AtMostTwoRows()) }
    // total sums the price of every row of items, for example 2 + 3 = 5.
    VForm::total { ComputedIntSchema(SumOf.create<Int>(Path("../items"), Path("price"))) }
    VForm::changes { ComputedIntSchema(CountChanges()) }
}

class FormManagerValidationTest {
    private val fm = FormManager(vFormSchema, validationMode = ValidationMode.Manual)

    @AfterTest
    fun destroy() = runTest { fm.destroy() }

    /**
     * Runs the validations at a path and keeps only the issue codes, in order.
     */
    private suspend fun codes(path: String) = fm.validate(path).map { it.code }
    private suspend fun info(path: String) = fm.info(path) { it.single() }

    @Test
    fun manualValidationReportsIssuesStatusAndDisplay() = runTest {
        fm.set("/a", -1)
        // Setting a value does not validate it in manual mode.
        assertEquals(ValidationStatus.Unvalidated, info("/a").validationStatus)
        assertEquals(listOf(AbsolutePath("/a")), fm.validate().map { it.path })
        assertFalse(fm.isValid())
        info("/a").let {
            // Validated but untouched, so the display stays Valid while issues already holds the
            // one error.
            assertEquals(listOf(ValidationStatus.Validated, DisplayStatus.Valid), listOf(it.validationStatus, it.displayStatus))
            assertEquals(1, it.issues.size)
        }
        // Once touched, the value displays its error and the root counts it.
        fm.setTouched("/a")
        assertEquals(DisplayStatus.Error, info("/a").displayStatus)
        assertEquals(DisplayStatus.Error, info("/").displayStatus)
        fm.set("/a", 0)
        // isValid validates again, so 0 passes Min(0), the stored error goes and the root display
        // returns to Valid.
        assertTrue(fm.isValid())
        assertEquals(DisplayStatus.Valid, info("/").displayStatus)
        // A validation that throws gives a failure.
        fm.set("/a", 13)
        // Explodes throws on 13, giving a single LocatedValidationFailure and the status
        // ValidatedExceptionally.
        assertIs<LocatedValidationFailure>(fm.validate("/a").single())
        assertEquals(ValidationStatus.ValidatedExceptionally, info("/a").validationStatus)
    }

    @Test
    fun autoModeValidatesByItself() = runTest {
        // Built without a mode, the manager validates by itself; the subscriber completes the
        // deferred with the first non-empty issues on /a.
        val auto = FormManager(vFormSchema)
        try {
            val issues = CompletableDeferred<List<LocatedValidationIssue>>()
            auto.subscribe("/a") { e ->
                if (e is StateEvent.ValidationChange<*> && e.issues.isNotEmpty()) issues.complete(e.issues)
            }
            auto.set("/a", -1)
            assertEquals(AbsolutePath("/a"), issues.await().single().path)
            // Waits for auto validation to report idle before reading the stored issues, so the
            // info read sees them.
            auto.getAutoValidationStatus().first { it == AutoValidationStatus.ActiveIdle }
            assertEquals(1, auto.info("/a") { it.single().issues.size })
            auto.setValidationMode(ValidationMode.Manual)
            assertEquals(AutoValidationStatus.Inactive, auto.getAutoValidationStatus().value)
        } finally {
            auto.destroy()
        }
    }

    @Test
    fun validationsRerunWhenWhatTheyDependOnChanges() = runTest {
        fm.set("/b", 1)
        assertTrue(fm.isValid("/b"))
        fm.set("/a", 5)
        // b depends on a, so changing a reruns it: 1 < 5 emits belowA.
        assertEquals(listOf("belowA"), codes("/b"))

        // The stateful validation's state is created on its first run and then follows the rows.
        assertTrue(fm.isValid("/count"))
        repeat(3) { fm.set("/items/\$end", VItem()) }
        assertEquals(listOf("tooManyRows"), codes("/count"))
        fm.remove("/items/0")
        assertTrue(fm.isValid("/count"))
    }

    @Test
    fun externalIssuesStayUntilTheirDependencyChanges() = runTest {
        fm.addExternalIssues(listOf(
            LocatedValidationIssue.create("/a", "x", ValidationIssueSeverity.Error, listOf("/b")),
            LocatedValidationIssue.create("/a", "y", ValidationIssueSeverity.Warning, listOf("/b")),
        ))
        // External issues come back in the order they were added.
        assertEquals(listOf("x", "y"), codes("/a"))
        // Removing one by code keeps the other, and its dependency on the same path.
        fm.removeExternalIssues("/a", "x")
        assertEquals(listOf("y"), codes("/a"))
        // /count is not a dependency of y, so y stays; writing /b, its dependency, removes it.
        fm.set("/count", 1)
        assertEquals(listOf("y"), codes("/a"))
        fm.set("/b", 3)
        assertEquals(listOf(), codes("/a"))
    }

    @Test
    fun externalContextsRerunTheValidationsReadingThem() = runTest {
        fm.set("/b", 5)
        assertTrue(fm.isValid("/b"))
        fm.addExternalIssues(listOf(
            LocatedValidationIssue.create("/b", "ctx", ValidationIssueSeverity.Error, externalContextDependencies = listOf("limit")),
        ))
        // setExternalContext returns the value set; limit 3 under b = 5 emits overLimit, and the
        // ctx issue, which depends on limit, is gone.
        assertEquals(3, fm.setExternalContext("limit", 3))
        assertEquals(listOf("overLimit"), codes("/b"))
        assertEquals(3, fm.getExternalContext("limit") { v: Int -> v })
        // removeExternalContext returns the removed value; with no limit, b is valid again.
        assertEquals(3, fm.removeExternalContext<Int>("limit"))
        assertTrue(fm.isValid("/b"))
        // Before init, an external context is set once the form is initialized.
        val later = FormManager(vFormSchema, autoInit = false)
        // The call suspends until init and then returns the value it set.
        val set = async(start = CoroutineStart.UNDISPATCHED) { later.setExternalContext("limit", 4) }
        later.init()
        assertEquals(4, set.await())
        later.destroy()
    }

    @Test
    fun computedValuesFollowTheirDependencies() = runTest {
        // A computed value that throws keeps its old value and does not stop the others.
        val started = FormManager(vFormSchema, VForm(items = tableOf(VItem(2), VItem(3))), autoInit = false)
        started.init()
        assertEquals(listOf(0, 5), listOf(started.get("/ratio") { v: Int -> v }, started.get("/total") { v: Int -> v }))
        started.destroy()

        val changes = Channel<Any?>(Channel.UNLIMITED)
        // The channel is unlimited, so the handler never suspends, and it records each new value
        // of /changes.
        fm.subscribe("/changes") { e -> if (e is ValueEvent.Change<*>) changes.send(e.value) }
        val total = suspend { fm.get("/total") { v: Int -> v } }
        fm.set("/items/\$end", VItem(2))
        fm.set("/items/\$end", VItem(3))
        assertEquals(5, total())
        fm.set("/items/0/price", 10)
        // The first row now costs 10, so 10 + 3 = 13; removing row 1 then leaves 10.
        assertEquals(13, total())
        fm.remove("/items/1")
        assertEquals(10, total())

        // The stateful computed value follows the changes of `a`, possibly skipping a step.
        fm.set("/a", 1)
        fm.set("/a", 2)
        // Drains values until 2 arrives, since the step to 1 may be skipped.
        while (changes.receive() != 2) continue
        assertEquals(2, fm.get("/changes") { v: Int -> v })
    }
}
