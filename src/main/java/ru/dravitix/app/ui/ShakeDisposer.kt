/*
 * Ends shake detection when a Compose DisposableEffect leaves. It stops lifecycle events from
 * reaching the observer, then unregisters the detector from the sensor manager through
 * unbindShake, sharing the bound flag with any other caller.
 */
package ru.dravitix.app.ui

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class ShakeDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val bound: Ref.BooleanRef,
    private val manager: SensorManager,
    private val detector: ShakeDetector,
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer); unbindShake(bound, manager, detector) }
}

// Unregisters the detector once; bound records whether it is registered.
internal fun unbindShake(bound: Ref.BooleanRef, manager: SensorManager, detector: ShakeDetector) {
    // Resetting the flag turns later calls into no-ops, so dispose after an earlier unbind does
    // nothing more.
    if (bound.element) { manager.unregisterListener(detector); bound.element = false }
}
