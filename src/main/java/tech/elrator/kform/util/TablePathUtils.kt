package tech.elrator.kform.util

import tech.elrator.kform.AbsolutePath
import tech.elrator.kform.AbsolutePathFragment
import tech.elrator.kform.InvalidPathException
import tech.elrator.kform.LocatedValidationFailure
import tech.elrator.kform.LocatedValidationIssue
import tech.elrator.kform.Path
import tech.elrator.kform.Schema
import tech.elrator.kform.datatypes.Table
import tech.elrator.kform.get
import tech.elrator.kform.toAbsolutePath

/**
 * Converts any integer ID fragments within the path to row ids in the appropriate [Table]s.
 * 
 * This is a context-dependent conversion: we traverse the schema and navigate the path
 * step by step, detecting when we encounter a [Table] and converting the integer to an ID.
 * 
 * @param formSchema The schema to navigate.
 * @param formValue The form value to look up table rows.
 * @return A new [AbsolutePath] with table row indices converted to row IDs,
 *         or the original path if no conversions were needed.
 */
suspend fun <T> Path.convertTableRowIndicesToIds(
    formSchema: Schema<T>,
    formValue: T
): AbsolutePath {
    val path = toAbsolutePath()
    
    // Build a mapping of index -> converted fragment
    var conversions: HashMap<Int, AbsolutePathFragment.Id>? = null
    
    // Traverse the path step by step
    for (i in 0 until path.size) {
        // Only Id fragments can name a table row. All other fragment kinds pass through unchanged.
        val fragment = path.fragment(i) as? AbsolutePathFragment.Id ?: continue
        // Only fragments whose text parses as an Int are candidates. Non-numeric ids and numbers
        // beyond the Int range are kept as they are.
        val rowIndex = fragment.id.toIntOrNull() ?: continue
        
        // Get the value at the parent path to check whether it is a table. Tables are read by row
        // id, so the prefix takes the conversions already made. Each integer fragment costs one
        // lookup from the root.
        val parentPath = AbsolutePath(path.fragments.take(i).mapIndexed { j, f -> conversions?.get(j) ?: f })
        val parentValue = get(formSchema, formValue, parentPath)
        
        // An integer fragment under anything other than a table, such as a list or map key, is
        // left unchanged.
        if (parentValue is Table<*>) {
            // The map is only allocated once the first conversion happens. Paths with no table
            // rows allocate nothing.
            conversions = (conversions ?: HashMap(path.size)).apply {
                // For example, in "/rows/2/name", the fragment "2" becomes the id of the row at
                // index 2.
                put(i, AbsolutePathFragment.Id(parentValue.rowAt(rowIndex).id))
            }
        }
    }
    
    // If nothing was converted, the absolute path is returned as it is. Otherwise only the mapped
    // positions are replaced and every other fragment is kept in order.
    return conversions
        ?.let { AbsolutePath(path.fragments.mapIndexed { i, fragment -> it[i] ?: fragment }) }
        ?: path
}

/**
 * Converts any integer ID fragments within the path to row ids in the appropriate [Table]s.
 * 
 * This is a context-dependent conversion: we traverse the schema and navigate the path
 * step by step, detecting when we encounter a [Table] and converting the integer to an ID.
 * 
 * @param formSchema The schema to navigate.
 * @param formValue The form value to look up table rows.
 * @return A new [AbsolutePath] with table row indices converted to row IDs,
 *         or the original path if no conversions were needed.
 */
suspend fun <T> String.convertTableRowIndicesToIds(
    formSchema: Schema<T>,
    formValue: T
): AbsolutePath = AbsolutePath(this).convertTableRowIndicesToIds(formSchema, formValue)

/**
 * Converts any ID-based table row fragments in this path to their current integer indices.
 *
 * When a row is deleted from a [Table] or its rows are reordered, indices shift but IDs remain fixed. This
 * method scans the path for [AbsolutePathFragment.Id] fragments holding an integer whose parent value is a
 * [Table] and replaces them with fragments holding the row's current index, based on the current
 * [formSchema] and [formValue].
 *
 * Only fragments whose parent value is a table are converted; all other fragments remain unchanged.
 *
 * @param formSchema The schema of the form containing the path.
 * @param formValue The current form value containing the tables.
 * @return [AbsolutePath] where table row ids have been replaced by the rows' current indices.
 * @throws InvalidPathException if a table in the path has no row with the given id.
 */
suspend fun <T> Path.convertTableRowIdsToIndices(
    formSchema: Schema<T>,
    formValue: T
): AbsolutePath {
    val path = toAbsolutePath()

    // Build a mapping of index -> converted fragment
    var conversions: HashMap<Int, AbsolutePathFragment.Id>? = null

    // Traverse the path step by step
    for (i in 0 until path.size) {
        // Only Id fragments can hold a row id. All other fragment kinds pass through unchanged.
        val fragment = path.fragment(i) as? AbsolutePathFragment.Id ?: continue
        // Ids that are non-numeric or outside the Int range are never looked up in a table.
        val rowId = fragment.id.toIntOrNull() ?: continue

        // Get the value at the parent path to check whether it is a table
        val parentPath = AbsolutePath(path.fragments.take(i))
        // The prefix comes from the unconverted path, so an earlier row id is still an id when the
        // parent value is looked up here.
        val parentValue = get(formSchema, formValue, parentPath)

        if (parentValue is Table<*>) {
            conversions = (conversions ?: HashMap(path.size)).apply {
                put(i, run {
                    // For example, in "/rows/7/name", if the row with id 7 is currently third, the
                    // path becomes "/rows/2/name".
                    val rowIndex = parentValue.indexOfId(rowId)
                    // A result of -1 means no row has this id. The exception reports the table's
                    // path, not the full path.
                    return@run if (rowIndex != -1) AbsolutePathFragment.Id(rowIndex) else throw InvalidPathException(
                        parentPath,
                        "Table has no row with id '$rowId'."
                    )
                })
            }
        }
    }

    // If nothing was converted, the absolute path is returned as it is. Otherwise only the mapped
    // positions are replaced.
    return conversions
        ?.let { AbsolutePath(path.fragments.mapIndexed { i, fragment -> it[i] ?: fragment }) }
        ?: path
}

/**
 * Converts any ID-based table row fragments in this path to their current integer indices.
 *
 * When a row is deleted from a [Table] or its rows are reordered, indices shift but IDs remain fixed. This
 * method scans the path for [AbsolutePathFragment.Id] fragments holding an integer whose parent value is a
 * [Table] and replaces them with fragments holding the row's current index, based on the current
 * [formSchema] and [formValue].
 *
 * Only fragments whose parent value is a table are converted; all other fragments remain unchanged.
 *
 * @param formSchema The schema of the form containing the path.
 * @param formValue The current form value containing the tables.
 * @return [AbsolutePath] where table row ids have been replaced by the rows' current indices.
 * @throws InvalidPathException if a table in the path has no row with the given id.
 */
suspend fun <T> String.convertTableRowIdsToIndices(
    formSchema: Schema<T>,
    formValue: T
): AbsolutePath = AbsolutePath(this).convertTableRowIdsToIndices(formSchema, formValue)

/**
 * Converts any index-based table row fragments in this [LocatedValidationIssue] to their ID-based
 * equivalents.
 *
 * This is a convenience function that applies [convertTableRowIndicesToIds] to the issue's
 * [path][LocatedValidationIssue.path] and its [dependencies][LocatedValidationIssue.dependencies] using
 * the provided [formSchema] and [formValue]. A new [LocatedValidationIssue] is returned with the updated
 * values.
 *
 * @param formSchema The schema of the form containing the issue paths.
 * @param formValue The current form value containing the tables.
 * @return A new [LocatedValidationIssue] where all index-based table row fragments in the path and
 *   dependencies have been replaced by [Id][AbsolutePathFragment.Id] fragments.
 */
suspend fun <T> LocatedValidationIssue.convertTableRowIndicesToIds(
    formSchema: Schema<T>,
    formValue: T
): LocatedValidationIssue = if (this is LocatedValidationFailure) LocatedValidationFailure(
    // create never yields a failure, so a failure is rebuilt as one to keep its type
    path = path.convertTableRowIndicesToIds(formSchema, formValue),
    code = code,
    dependencies = dependencies.map { it.convertTableRowIndicesToIds(formSchema, formValue) }.toSet(),
    dependsOnDescendants = dependsOnDescendants,
    externalContextDependencies = externalContextDependencies,
    data = data
) else LocatedValidationIssue.create(
    path = path.convertTableRowIndicesToIds(formSchema, formValue),
    code = code,
    severity = severity,
    dependencies = dependencies
        .map { it.convertTableRowIndicesToIds(formSchema, formValue) },
    dependsOnDescendants = dependsOnDescendants,
    externalContextDependencies = externalContextDependencies,
    data = data
)

/**
 * Applies [convertTableRowIndicesToIds] to an [Iterable] of [LocatedValidationIssue]s.
 *
 * @param formSchema The schema of the form containing the issue paths.
 * @param formValue The current form value containing the tables.
 * @return A new list of [LocatedValidationIssue] with all index-based table row fragments converted to
 *   [Id][AbsolutePathFragment.Id] fragments.
 */
suspend fun <T> Iterable<LocatedValidationIssue>.convertTableRowIndicesToIds(
    formSchema: Schema<T>,
    formValue: T
): List<LocatedValidationIssue> = map { it.convertTableRowIndicesToIds(formSchema, formValue) }
