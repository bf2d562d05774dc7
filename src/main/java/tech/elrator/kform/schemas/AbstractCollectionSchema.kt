package tech.elrator.kform.schemas

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.CollectionSchema
import tech.elrator.kform.Schema
import tech.elrator.kform.SchemaInfo

/**
 * Base of the schemas of collections whose elements all follow [elementsSchema].
 */
abstract class AbstractCollectionSchema<T, TChildren, out TSchema : Schema<TChildren>>(
    val elementsSchema: TSchema,
) : CollectionSchema<T, TChildren> {
    /**
     * Every element has the same schema, so the schema path of a child is always `*`, while the
     * queried path keeps the fragment as asked.
     */
    override fun childrenSchemas(
        schemaPath: AbsolutePath,
        parentPath: AbsolutePath,
        fragment: AbsolutePathFragment,
    ): Sequence<SchemaInfo<*>> =
        if (fragment != AbsolutePathFragment.Wildcard && !isValidChildSchemaFragment(fragment)) emptySequence()
        else sequenceOf(
            SchemaInfo(
                elementsSchema,
                schemaPath.append(AbsolutePathFragment.Wildcard),
                parentPath.append(fragment),
            )
        )
}
