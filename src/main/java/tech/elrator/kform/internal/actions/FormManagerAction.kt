package tech.elrator.kform.internal.actions

import tech.elrator.kform.FormManager
import tech.elrator.kform.internal.Action

/** Action on the value, state or contexts of [formManager]. */
internal abstract class FormManagerAction<T>(val formManager: FormManager) : Action<T>()
