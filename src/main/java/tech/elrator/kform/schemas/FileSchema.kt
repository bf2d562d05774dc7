/*
 * Describes a single File form value. Validations from either constructor go to
 * AbstractSimpleSchema, and typeInfo gathers the restrictions that three helpers derive from those
 * same validations. assignableTo reports which declared types can hold a File.
 */
package tech.elrator.kform.schemas

import kotlin.reflect.KClass
import kotlin.reflect.KType
import tech.elrator.kform.TypeInfo
import tech.elrator.kform.Validation
import tech.elrator.kform.datatypes.File
import tech.elrator.kform.datatypes.emptyPlaceholderFile
import tech.elrator.kform.schemas.util.acceptedFileTypesRestrictions
import tech.elrator.kform.schemas.util.commonRestrictions
import tech.elrator.kform.schemas.util.sizeBoundsRestrictions

/**
 * A [Schema] that validates a single [File].
 *
 * ## Key Features
 *
 * *   Type information includes the common restrictions of its validations.
 * *   Type information also includes the file-specific restrictions ([sizeBoundsRestrictions], [acceptedFileTypesRestrictions]).
 */
public open class FileSchema(
    validations: Iterable<Validation<in File>> = emptyList(),
    override val initialValue: File = emptyPlaceholderFile(),
) : AbstractSimpleSchema<File>(validations) {

    /**
     * The common, size-bound and accepted-type restrictions are joined with + in that order.
     */
    override val typeInfo: TypeInfo = TypeInfo(
        kClass = File::class,
        restrictions = commonRestrictions(validations) +
            sizeBoundsRestrictions(validations) +
            acceptedFileTypesRestrictions(validations)
    )

    public constructor(
        vararg validations: Validation<in File>,
        initialValue: File = emptyPlaceholderFile()
    ) : this(validations.asIterable(), initialValue)

    /**
     * Tests the type's class against a fresh placeholder File rather than initialValue, since any
     * File serves for a class check. If the classifier is not a KClass, such as a type parameter,
     * the result is false.
     */
    override fun assignableTo(type: KType): Boolean {
        val kc = type.classifier as? KClass<*>
        return kc?.isInstance(emptyPlaceholderFile()) ?: false
    }
}
