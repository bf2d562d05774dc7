package tech.elrator.kform.internal.actions

/**
 * Only assigns the value to formManager.formValue; no other receiver state is used.
 */
internal suspend fun WriteValueStateAction<*>.setFormValueForParent(value: Any?) {
    formManager.formValue = value
}
