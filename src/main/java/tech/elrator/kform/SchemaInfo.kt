package tech.elrator.kform

/**
 * A [schema] found at the schema [path] (collection elements as `*`), for a query that resolved to
 * [queriedPath] (concrete ids stay concrete).
 */
data class SchemaInfo<T>(
    val schema: Schema<T>,
    val path: AbsolutePath,
    val queriedPath: AbsolutePath = path,
)
