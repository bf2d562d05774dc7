package tech.elrator.kform

/**
 * State the form manager keeps for a value of the form.
 */
interface State
