/*
 * Function object that returns null for every argument it receives.
 */
package ru.dravitix.app.ui

internal object BattlesItemsNull1 : (Any?) -> Nothing? {

    override operator fun invoke(index: Any?): Nothing? = null

}
