package tech.elrator.kform.internal.actions

/**
 * Only forwards the value to formManager.setFormValue; no other receiver state is used.
 */
private suspend fun WriteValueStateAction.setFormValueForParent(value: Any?) {
    formManager.setFormValue(value)
}
