package tech.elrator.kform.internal.actions

/**
 * Behaves exactly like setFormValueForParent: the value goes straight to formManager.setFormValue.
 */
private suspend fun WriteValueStateAction.setFormValueForParentSecond(value: Any?) {
    formManager.setFormValue(value)
}
