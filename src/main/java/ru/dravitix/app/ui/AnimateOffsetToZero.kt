package ru.dravitix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Animate the drag offset back to 0.
suspend fun animateOffsetToZero(dx: Animatable<Float, AnimationVector1D>) {
    // Suspends until the offset settles at 0; a later snapTo or animateTo cancels it.
    dx.animateTo(0f)
}
