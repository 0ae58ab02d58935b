package ru.dravitix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Add the drag delta to the offset, clamped to [0, trigger * 1.4].
suspend fun snapOffsetWithinTrigger(dx: Animatable<Float, AnimationVector1D>, d: Float, trigger: Float) {
    // Only offsets from 0 up are kept. With trigger 100 the cap is 140, so 130 + 20 gives 140 and
    // 5 - 10 gives 0.
    dx.snapTo((dx.value + d).coerceIn(0f, trigger * 1.4f))
}
