/*
 * Like ValueInfo, but also carries an optional State for the value.
 */
package tech.elrator.kform

data class ValueStateInfo<T>(
  val value: T,
  val state: State?,
  val schema: Schema<T>,
  val path: AbsolutePath,
  val schemaPath: AbsolutePath
)
