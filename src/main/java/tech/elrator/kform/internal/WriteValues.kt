/*
 * Writes into a parent value held by a ValueInfo, either setting a child at a path fragment or
 * removing one from a collection. Both functions destructure the receiver into parent value,
 * schema and paths, cast the schema, and reject invalid non-wildcard fragments with
 * AtPathException. They then hand the write to the schema together with the events bus. Setting
 * turns the INITIAL_VALUE marker into the child schema's initial value, and a wildcard sets each
 * child that the parent schema yields.
 */
package tech.elrator.kform.internal

import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.AtPathException
import tech.elrator.kform.CollectionSchema
import tech.elrator.kform.ParentSchema
import tech.elrator.kform.SchemaEventsBus
import tech.elrator.kform.ValueInfo

internal suspend fun ValueInfo<*>.setOnParent(
    fragment: AbsolutePathFragment,
    toSet: Any?,
    eventsBus: SchemaEventsBus
) {
    val (parentValue, untypedParentSchema, parentPath, parentSchemaPath) = this
    @Suppress("UNCHECKED_CAST")
    untypedParentSchema as ParentSchema<Any?>
    // Wildcards skip this check because they are expanded below into concrete child fragments,
    // each of which is passed to set.
    if (fragment !is AbsolutePathFragment.Wildcard
        && !untypedParentSchema.isValidSetFragment(parentValue, fragment)
    ) {
        throw AtPathException(
            atPath = parentPath,
            message = "Cannot set child fragment: '$fragment'."
        )
    }
    // Resetting a collection-end fragment is rejected even when that fragment is valid for set.
    if (fragment is AbsolutePathFragment.CollectionEnd
        && toSet === INITIAL_VALUE
    ) {
        throw AtPathException(
            atPath = parentPath,
            message = "Cannot reset child fragment: '$fragment'."
        )
    }
    if (fragment !is AbsolutePathFragment.Wildcard) {
        val valueToSet: Any? = when {
            // INITIAL_VALUE is matched by identity, and single() throws unless exactly one child
            // schema matches the fragment.
            toSet === INITIAL_VALUE -> untypedParentSchema.childrenSchemas(
                schemaPath = parentSchemaPath,
                parentPath = parentPath,
                fragment = fragment
            ).single().schema.initialValue
            else -> toSet
        }
        untypedParentSchema.set(
            parentPath = parentPath,
            parentValue = parentValue,
            fragment = fragment,
            toSet = valueToSet,
            eventsBus = eventsBus
        )
    } else {
        // Wildcard: set the value on every matching child
        untypedParentSchema.children(
            parentPath = parentPath,
            schemaPath = parentSchemaPath,
            parentValue = parentValue,
            fragment = fragment
        ).collect { (_, untypedChildSchema, childPath) ->
            val valueToSet = when {
                toSet === INITIAL_VALUE -> untypedChildSchema.initialValue
                else -> toSet
            }
            // Each child path is expected to end in a fragment, and !! throws if it has none.
            val childFragment = childPath.lastFragment!!
            untypedParentSchema.set(
                parentPath = parentPath,
                parentValue = parentValue,
                fragment = childFragment,
                toSet = valueToSet,
                eventsBus = eventsBus
            )
        }
    }
}

internal suspend fun ValueInfo<*>.removeFromParent(
    fragment: AbsolutePathFragment,
    eventsBus: SchemaEventsBus
) {
    val (parentValue, untypedParentSchema, parentPath) = this
    @Suppress("UNCHECKED_CAST")
    untypedParentSchema as CollectionSchema<Any?, Any?>
    // Unlike setOnParent, a wildcard here is not expanded but is passed straight to remove.
    if (fragment !is AbsolutePathFragment.Wildcard
        && !untypedParentSchema.isValidRemoveFragment(parentValue, fragment)
    ) {
        throw AtPathException(
            atPath = parentPath,
            message = "Cannot remove child fragment: '$fragment'."
        )
    }
    untypedParentSchema.remove(
        parentPath = parentPath,
        parentValue = parentValue,
        fragment = fragment,
        eventsBus = eventsBus
    )
}
