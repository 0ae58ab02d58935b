/*
 * Function object that returns null for every argument it receives.
 */
package ru.dravitix.app.ui

internal object BattlesItemsNull5 : (Any?) -> Nothing? {

    override operator fun invoke(key: Any?): Nothing? = null

}
