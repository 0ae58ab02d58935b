/*
 * Sealed set of update-install states; Loading holds an Int, Failed a reason string.
 */
package ru.dravitix.app.ui

/** Состояние установки обновления. */
sealed class UpStep {
    data object NeedPermission : UpStep()
    data class Loading(val pct: Int) : UpStep()
    data object Installing : UpStep()
    data class Failed(val why: String) : UpStep()
}
