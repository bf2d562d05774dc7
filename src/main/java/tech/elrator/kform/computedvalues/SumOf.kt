/*
 * Builds a sum computed value over a column of a table and picks the concrete class from the
 * reified type argument T. The four create overloads take the table as a Path or a String, and the
 * column as a Path, a String or a mutable property whose name becomes the column path. Each
 * overload first turns its inputs into two Path values. It then runs the same five-way check on
 * T::class, mapping Int, Long, Double, BigInteger and BigDecimal to IntSumOf, LongSumOf,
 * DoubleSumOf, BigIntegerSumOf and BigDecimalSumOf. Any other type throws IllegalStateException,
 * and every result is cast to ComputedValue<T>.
 */
package tech.elrator.kform.computedvalues

import org.gciatto.kt.math.BigDecimal
import org.gciatto.kt.math.BigInteger
import tech.elrator.kform.Computation
import tech.elrator.kform.ComputedValue
import tech.elrator.kform.Path
import kotlin.reflect.KMutableProperty1

/**
 * Declares the table path and the column path that say what is summed; T names the sum's value
 * type, but no member declared here uses it.
 */
public interface SumOf<T> : Computation {
    public val tablePath: Path
    public val columnPath: Path

    public companion object {
        // Picks the sum implementation that matches the reified value type.
        @JvmStatic
        @JvmName("create")
        public inline fun <reified T : Any> create(tablePath: Path, columnPath: Path): ComputedValue<T> =
            when (T::class) {
                // Matching uses the exact KClass, so create<Int>(...) picks IntSumOf; because T is
                // bounded by Any, nullable types such as Int? are rejected at compile time.
                Int::class ->
                    IntSumOf(
                        tablePath,
                        columnPath
                    )

                Long::class ->
                    LongSumOf(
                        tablePath,
                        columnPath
                    )

                Double::class ->
                    DoubleSumOf(
                        tablePath,
                        columnPath
                    )

                BigInteger::class ->
                    BigIntegerSumOf(
                        tablePath,
                        columnPath
                    )

                BigDecimal::class ->
                    BigDecimalSumOf(
                        tablePath,
                        columnPath
                    )

                else -> error("The SumOf computed value can only be used on schemas of type Int, Long, Double, BigInteger, or BigDecimal.")
            } as ComputedValue<T>

        /**
         * Same dispatch as the Path overload, but the column is given as a mutable property and
         * only its name is read, so a property named amount gives Path("amount") whatever class
         * declares it.
         */
        @JvmStatic
        @JvmName("create")
        public inline fun <reified T : Any> create(
            tablePath: Path,
            columnProperty: KMutableProperty1<*, *>
        ): ComputedValue<T> {
            val columnPath = Path(columnProperty.name)
            // A type outside the five, such as Float, reaches the else branch and throws before
            // any sum object is constructed.
            return when (T::class) {
                Int::class ->
                    IntSumOf(
                        tablePath,
                        columnPath
                    )

                Long::class ->
                    LongSumOf(
                        tablePath,
                        columnPath
                    )

                Double::class ->
                    DoubleSumOf(
                        tablePath,
                        columnPath
                    )

                BigInteger::class ->
                    BigIntegerSumOf(
                        tablePath,
                        columnPath
                    )

                BigDecimal::class ->
                    BigDecimalSumOf(
                        tablePath,
                        columnPath
                    )

                else -> error("The SumOf computed value can only be used on schemas of type Int, Long, Double, BigInteger, or BigDecimal.")
            } as ComputedValue<T>
        }

        /**
         * Both strings are wrapped with the Path constructor first, so create<Long>("orders",
         * "total") yields LongSumOf(Path("orders"), Path("total")).
         */
        @JvmStatic
        @JvmName("create")
        public inline fun <reified T : Any> create(tablePath: String, columnPath: String): ComputedValue<T> {
            val table = Path(tablePath)
            val column = Path(columnPath)
            return when (T::class) {
                Int::class ->
                    IntSumOf(
                        table,
                        column
                    )

                Long::class ->
                    LongSumOf(
                        table,
                        column
                    )

                Double::class ->
                    DoubleSumOf(
                        table,
                        column
                    )

                BigInteger::class ->
                    BigIntegerSumOf(
                        table,
                        column
                    )

                BigDecimal::class ->
                    BigDecimalSumOf(
                        table,
                        column
                    )

                else -> error("The SumOf computed value can only be used on schemas of type Int, Long, Double, BigInteger, or BigDecimal.")
            } as ComputedValue<T>
        }

        /**
         * Mixed form: the table arrives as a String and the column as a property name, and both
         * become Path values before the type check runs.
         */
        @JvmStatic
        @JvmName("create")
        public inline fun <reified T : Any> create(
            tablePath: String,
            columnProperty: KMutableProperty1<*, *>
        ): ComputedValue<T> {
            val table = Path(tablePath)
            val columnPath = Path(columnProperty.name)

            // Each overload repeats its own when block, so supporting another value type means
            // adding a branch to all four.
            return when (T::class) {
                Int::class ->
                    IntSumOf(
                        table,
                        columnPath
                    )

                Long::class ->
                    LongSumOf(
                        table,
                        columnPath
                    )

                Double::class ->
                    DoubleSumOf(
                        table,
                        columnPath
                    )

                BigInteger::class ->
                    BigIntegerSumOf(
                        table,
                        columnPath
                    )

                BigDecimal::class ->
                    BigDecimalSumOf(
                        table,
                        columnPath
                    )

                else -> error("The SumOf computed value can only be used on schemas of type Int, Long, Double, BigInteger, or BigDecimal.")
            } as ComputedValue<T>
        }
    }
}
