/*
 * Pairs a value with its schema, path and schema path.
 */
package tech.elrator.kform

data class ValueInfo<T>(
  val value: T,
  val schema: Schema<T>,
  val path: AbsolutePath,
  val schemaPath: AbsolutePath
)
