/*
 * Moves an Animatable straight to x with no animation, cancelling any running one.
 */
package ru.dravitix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.snapToValue(x: Float) {
    snapTo(x)
}
