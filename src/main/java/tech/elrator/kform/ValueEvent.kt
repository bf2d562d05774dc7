/*
 * Models form value events as a sealed family of five cases, each carrying the path and schema of
 * the affected value. Init, Add and Remove fix oldValue to null and Destroy fixes value to null,
 * so both can be read through the base type.
 */
package tech.elrator.kform

sealed class ValueEvent<T>(
  private val basePath: AbsolutePath,
  private val baseSchema: Schema<T>
) : FormManagerEvent<T> {
  /**
   * Each subclass passes its own path and schema to this constructor and also overrides these
   * getters, so both sources give the same values.
   */
  override val path: AbsolutePath get() = basePath
  override val schema: Schema<T> get() = baseSchema

  abstract val oldValue: T?
  abstract val value: T?

  data class Init<T>(
    override val value: T,
    override val path: AbsolutePath,
    override val schema: Schema<T>
  ) : ValueEvent<T>(path, schema) {
    override val oldValue: Nothing? = null

    override fun toString(): String = "Init(path=$path, value=$value)"
  }

  data class Change<T>(
    override val oldValue: T,
    override val value: T,
    override val path: AbsolutePath,
    override val schema: Schema<T>
  ) : ValueEvent<T>(path, schema) {
    override fun toString(): String = "Change(path=$path, oldValue=$oldValue, value=$value)"
  }

  /**
   * value is the collection value, while addedValue is the child element and id identifies it,
   * which requires a CollectionSchema.
   */
  data class Add<T, TChildren>(
    override val value: T,
    val addedValue: TChildren,
    val id: AbsolutePathFragment.Id,
    override val path: AbsolutePath,
    override val schema: CollectionSchema<T, TChildren>
  ) : ValueEvent<T>(path, schema) {
    override val oldValue: Nothing? = null

    /**
     * Unlike the generated data class version, toString leaves out the schema.
     */
    override fun toString(): String = "Add(path=$path, addedValue=$addedValue, id=$id)"
  }

  data class Remove<T, TChildren>(
    override val value: T,
    val removedValue: TChildren,
    val id: AbsolutePathFragment.Id,
    override val path: AbsolutePath,
    override val schema: CollectionSchema<T, TChildren>,
  ) : ValueEvent<T>(path, schema) {
    override val oldValue: Nothing? = null

    override fun toString(): String = "Remove(path=$path, removedValue=$removedValue, id=$id)"
  }

  data class Destroy<T>(
    override val oldValue: T,
    override val path: AbsolutePath,
    override val schema: Schema<T>
  ) : ValueEvent<T>(path, schema) {
    override val value: Nothing? = null

    override fun toString(): String = "Destroy(path=$path, oldValue=$oldValue)"
  }
}
