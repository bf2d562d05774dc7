package tech.elrator.kform.example

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import tech.elrator.kform.FormManager
import tech.elrator.kform.FormManagerEvent
import tech.elrator.kform.Path
import tech.elrator.kform.ValidationMode
import tech.elrator.kform.computedvalues.SumOf
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.datatypes.tableOf
import tech.elrator.kform.schemas.ClassSchema
import tech.elrator.kform.schemas.ComputedSchema
import tech.elrator.kform.schemas.IntSchema
import tech.elrator.kform.schemas.TableSchema
import tech.elrator.kform.validations.Min

/** A line of an order. */
data class OrderLine(var quantity: Int = 0)

/** An order: a number of copies, its lines, and the total quantity of the lines, computed by the form. */
data class Order(var copies: Int = 1, var lines: Table<OrderLine> = tableOf(), var total: Int = 0)

/**
 * Describes an order form, runs it through a [FormManager] and prints what the form holds.
 * Run with `mvn -B -q test-compile exec:java` (see the README).
 */
fun main(): Unit = runBlocking {
    val schema = ClassSchema<Order> {
        Order::copies { IntSchema(Min(1)) }
        Order::lines { TableSchema { ClassSchema<OrderLine> { OrderLine::quantity { IntSchema() } } } }
        Order::total {
            object : IntSchema(), ComputedSchema<Int> {
                override val computedValue = SumOf.create<Int>(Path("../lines"), Path("quantity"))
            }
        }
    }
    val manager = FormManager(schema, Order(), validationMode = ValidationMode.Manual)

    val event = CompletableDeferred<FormManagerEvent<*>>()
    val unsubscribe = manager.subscribe("/copies") { event.complete(it) }
    manager.set("/copies", 0)
    manager.set("/lines/\$end", OrderLine(2))
    manager.set("/lines/\$end", OrderLine(3))

    println("event: ${withTimeout(5_000) { event.await() }}")
    println("value: ${manager.get<Order, Order>("/") { it }}")
    println("issues: ${manager.validate()}")
    manager.info("/*") { infos ->
        infos.toList().forEach { println("info ${it.path}: value=${it.value}, issues=${it.issues}") }
    }
    println("total: ${manager.get<Int, Int>("/total") { it }}")
    unsubscribe()
    manager.destroy()
}
