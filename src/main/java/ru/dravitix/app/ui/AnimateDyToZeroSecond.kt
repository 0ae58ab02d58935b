/*
 * Suspends until the dy offset has animated back to zero with the default spec.
 */
package ru.dravitix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun animateDyToZeroSecond(dy: Animatable<Float, AnimationVector1D>)
    { dy.animateTo(0f) }
