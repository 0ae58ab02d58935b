/*
 * Singleton function object that calls closeTrackSheetHost wherever a () -> Unit callback is
 * expected.
 */
package ru.dravitix.app.ui

internal object TrackSheetHostClose : () -> Unit {
    override fun invoke() = closeTrackSheetHost()
}
