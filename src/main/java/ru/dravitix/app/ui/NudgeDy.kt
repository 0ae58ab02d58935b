package ru.dravitix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Сдвинуть позицию на d без анимации. */
private suspend fun nudgeDy(dy: Animatable<Float, AnimationVector1D>, d: Float)
    { dy.snapTo(dy.value + d) }
