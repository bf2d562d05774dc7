/*
 * Exercises a FormManager over a two-level form in manual validation mode, reading and writing
 * values by path string, where "*" matches every child, "**" every descendant and "$end" the slot
 * after a collection's last element. It also checks that paths naming no single value are refused,
 * that deferred initialization holds reads back, and that touched and dirty marks reach ancestors.
 * The remaining tests cover subscriber event order and the scheduling of concurrent conflicting
 * actions. Each test gets a fresh manager from the field below, and the after-test hook destroys
 * it, so every test starts from the schema's initial value.
 */
package tech.elrator.kform

import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.test.runTest
import tech.elrator.kform.schemas.ClassSchema
import tech.elrator.kform.schemas.IntSchema
import tech.elrator.kform.schemas.ListSchema
import tech.elrator.kform.validations.Min

/**
 * Plain mutable classes the manager reads and writes in place; their defaults form the initial
 * value that reset restores, so x resets to 0 and the list to empty.
 */
class ManagedInner(var x: Int = 0, var y: Int = 0)
class ManagedForm(var inner: ManagedInner = ManagedInner(), var list: List<Int> = ArrayList())

/**
 * Only x carries a validation, Min(0), which the display test trips by setting -1; y and the list
 * elements have none.
 */
private val managedFormSchema = ClassSchema<ManagedForm> {
    ManagedForm::inner {
        ClassSchema<ManagedInner> {
            ManagedInner::x { IntSchema(Min(0)) }
            ManagedInner::y { IntSchema() }
        }
    }
    ManagedForm::list { ListSchema { IntSchema() } }
}

class FormManagerTest {
    /**
     * In manual mode validations run only through calls such as validate, so statuses stay
     * Unvalidated until one is made.
     */
    private val fm = FormManager(managedFormSchema, validationMode = ValidationMode.Manual)

    @AfterTest
    fun destroy() = runTest { fm.destroy() }

    /**
     * x() reads one value; list() collects every element the wildcard matches, in list order, and
     * casts each to Int.
     */
    private suspend fun x(): Int = fm.get("/inner/x") { v: Int -> v }
    private suspend fun list(): List<Int> = fm.valueInfo("/list/*") { f -> f.map { it.value as Int }.toList() }

    @Test
    fun readsAndWritesTheManagedValue() = runTest {
        fm.set("/inner/x", 5)
        // Each write to "$end" appends, so the list becomes [1, 2]; index 1 then exists and index
        // 2 does not.
        fm.set("/list/\$end", 1)
        fm.set("/list/\$end", 2)
        assertEquals(5, x())
        assertEquals(listOf(1, 2), list())
        assertTrue(fm.has("/list/1"))
        assertFalse(fm.has("/list/2"))
        // getClone returns a copy, checked to be another instance than the managed value that get
        // passes to its block.
        val clone = fm.getClone<ManagedInner>("/inner")
        assertEquals(5, clone.x)
        assertNotSame(fm.get("/inner") { v: ManagedInner -> v }, clone)
        assertIs<ListSchema<*, *>>(fm.schema("/list"))

        // Below the root, a wildcard sets every element and a reset restores the initial value.
        fm.set("/list/*", 7)
        // The wildcard write set both existing elements; the reset that follows restores only x,
        // leaving the list as it is.
        assertEquals(listOf(7, 7), list())
        fm.reset("/inner/x")
        assertEquals(0, x())
        fm.remove("/list/0")
        assertEquals(listOf(7), list())
        // With no validate, touch or dirty call, the info reports 0, untouched, pristine,
        // Unvalidated and a Valid display.
        val info = fm.info("/inner/x") { it.single() }
        assertEquals(listOf(0, false, false, ValidationStatus.Unvalidated, DisplayStatus.Valid),
            listOf(info.value, info.touched, info.dirty, info.validationStatus, info.displayStatus))

        fm.set("/", ManagedForm(ManagedInner(3, 4), arrayListOf(9)))
        assertEquals(listOf(3, 4, 9), fm.valueInfo("/**") { f -> f.toList().mapNotNull { it.value as? Int } })
        fm.reset()
        // Reset with no path restores the root, so the list written above is empty again.
        assertEquals(listOf(), list())
    }

    @Test
    fun refusesWhatNamesNoSingleValue() = runTest {
        // A wildcard names several values, so get refuses it; the root and a class property cannot
        // be removed, and a property the class lacks cannot be set.
        assertFailsWith<InvalidPathException> { fm.get("/list/*") { v: Int -> v } }
        assertFailsWith<InvalidPathException> { fm.remove("/") }
        assertFailsWith<InvalidPathException> { fm.remove("/inner/x") }
        assertFailsWith<InvalidPathException> { fm.set("/inner/z", 1) }
        // A fragment the value does not hold is refused by the parent, not by an index error.
        assertFailsWith<AtPathException> { fm.set("/list/3", 1) }
        // "$end" names no existing element, so a reset there fails at the path; the final check
        // shows that no failing call changed the list.
        assertFailsWith<AtPathException> { fm.reset("/list/\$end") }
        assertEquals(listOf(), list())
    }

    @Test
    fun initWaitsAndReInitStartsAgain() = runTest {
        // With the last argument false the manager does not initialize by itself: the read below
        // stays pending after a yield and completes only once init runs.
        val later = FormManager(managedFormSchema, null, ValidationMode.Manual, Dispatchers.Default, false)
        val got = async { later.get("/inner/x") { v: Int -> v } }
        yield()
        assertFalse(got.isCompleted)
        later.init(validationMode = ValidationMode.Manual)
        assertEquals(0, got.await())
        later.set("/inner/x", 8)
        later.setTouched("/inner/x")
        // Destroying and initializing again starts over from the initial value, so the write of 8
        // and the touched mark are both gone.
        later.destroy()
        later.init(validationMode = ValidationMode.Manual)
        assertEquals(0, later.get("/inner/x") { v: Int -> v })
        assertTrue(later.isUntouched())
        later.destroy()
    }

    @Test
    fun touchedAndDirtyFollowAncestors() = runTest {
        fm.set("/list/\$end", 1)
        fm.setTouched("/inner/x")
        // Touching a leaf marks its ancestors /inner and / touched, but not the sibling /list.
        assertEquals(listOf(true, true, true, false), listOf("/inner/x", "/inner", "/", "/list").map { fm.isTouched(it) })
        fm.setUntouched()
        assertTrue(fm.isUntouched("/inner/x"))

        // Writes leave values pristine: only setDirty marks them.
        assertTrue(fm.isPristine())
        fm.setDirty("/list/0")
        assertEquals(listOf(true, true, true, false), listOf("/list/0", "/list", "/", "/inner").map { fm.isDirty(it) })
        fm.setPristine("/list")
        // setPristine on /list clears it and its descendants but not the root, which stays dirty
        // (the third value is true).
        assertEquals(listOf(false, false, true), listOf("/list/0", "/list", "/").map { fm.isDirty(it) })
        fm.setPristine()
        assertTrue(fm.isPristine())
    }

    @Test
    fun touchedValuesDisplayTheirIssuesToTheirAncestors() = runTest {
        fm.set("/inner/x", -1)
        // Validation finds the one Min(0) error at -1, yet the root still displays Valid because
        // nothing is touched.
        assertEquals(1, fm.validate().size)
        suspend fun display(path: String) = fm.info(path) { it.single().displayStatus }
        assertEquals(DisplayStatus.Valid, display("/"))
        fm.setTouched("/inner/x")
        assertEquals(listOf(DisplayStatus.Error, DisplayStatus.Error), listOf(display("/inner/x"), display("/")))
        fm.setUntouched("/inner/x")
        // The root stays touched but no longer counts the untouched error.
        assertTrue(fm.isTouched())
        assertEquals(listOf(DisplayStatus.Valid, DisplayStatus.Valid), listOf(display("/inner/x"), display("/")))
    }

    @Test
    fun subscribersGetTheirEventsInOrderAndMayReadTheForm() = runTest {
        assertEquals(0, x()) // initialized, so no Init events follow
        val received = Collections.synchronizedList(mutableListOf<String>())
        // Listens under /inner only, so the list append and every action after unsubscribe are not
        // recorded; the expected list ends with the setDirty events.
        val unsubscribe = fm.subscribe("/inner/**") { event ->
            // Reading the form from a handler must not wait for the action that emitted the event.
            val read = if (event is ValueEvent.Change) " read ${x()}" else ""
            received.add("$event$read")
        }
        fm.set("/inner/x", 1)
        fm.set("/list/\$end", 1)
        fm.setTouched("/inner/x")
        fm.setDirty("/inner/x")
        unsubscribe()
        fm.set("/inner/x", 2)
        fm.setPristine()
        // Each touched or dirty change arrives first for the leaf and then for /inner, and the
        // handler's read of x already sees the new value 1.
        assertEquals(
            listOf(
                "Change(path=/inner/x, oldValue=0, value=1) read 1",
                "TouchedChange(path=/inner/x, touched=true)",
                "TouchedChange(path=/inner, touched=true)",
                "DirtyChange(path=/inner/x, dirty=true)",
                "DirtyChange(path=/inner, dirty=true)",
            ),
            received.toList(),
        )
    }

    @Test
    fun conflictingActionsRunInScheduleOrderAndLaterSetsOverrideQueuedOnes() = runTest {
        assertEquals(0, x())
        val changes = Collections.synchronizedList(mutableListOf<String>())
        val unsubscribe = fm.subscribe("/inner/x") { changes.add("$it") }
        val gate = CompletableDeferred<Unit>()
        // A reader of /inner holds back every write below it until the gate opens.
        val reader = launch(start = CoroutineStart.UNDISPATCHED) { fm.get("/inner") { _: ManagedInner -> gate.await() } }
        val set1 = async(start = CoroutineStart.UNDISPATCHED) { fm.set("/inner/x", 1) }
        // Scheduled after set 1 and before sets 2 and 3, so this read must return 1.
        val readAfter1 = async(start = CoroutineStart.UNDISPATCHED) { x() }
        val laterSets = (2..3).map { i -> async(start = CoroutineStart.UNDISPATCHED) { fm.set("/inner/x", i) } }
        // Actions on other paths run meanwhile.
        fm.set("/list/\$end", 4)
        assertEquals(listOf(4), list())
        // The list write has finished while set 1 is still held behind the reader of /inner.
        assertFalse(set1.isCompleted)
        gate.complete(Unit)
        reader.join()
        (laterSets + set1).forEach { it.await() }
        assertEquals(1, readAfter1.await())
        // The last scheduled write wins, so x ends at 3.
        assertEquals(3, x())
        unsubscribe()
        // Set 2 was overridden by set 3 (nothing between them reads x); set 1 was not, a read followed it.
        assertEquals(listOf("Change(path=/inner/x, oldValue=0, value=1)", "Change(path=/inner/x, oldValue=1, value=3)"), changes.toList())
    }
}
