/*
 * Schema that performs no conversion: fromAny returns the value unchanged and assignableTo returns
 * true for every type.
 */
package tech.elrator.kform.schemas

import kotlin.reflect.KType
import tech.elrator.kform.TypeInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.schemas.util.commonRestrictions

/**
 * A [tech.elrator.kform.Schema] that accepts any value, including null, as it is.
 */
open class AnySchema(
    validations: Iterable<Validation<in Any?>> = emptyList(),
    override val initialValue: Any? = null,
) : AbstractSimpleSchema<Any?>(validations) {
    /**
     * Nullable, and its restrictions come only from the common restrictions of the validations.
     */
    override val typeInfo: TypeInfo = TypeInfo(
        "Any",
        nullable = true,
        restrictions = commonRestrictions(validations),
    )

    override fun assignableTo(type: KType): Boolean = true

    override suspend fun fromAny(value: Any?): Any? = value
}
