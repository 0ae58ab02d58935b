package ru.dravitix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Возвращает сдвиг строки сообщения в исходное положение.
suspend fun resetOffset(dx: Animatable<Float, AnimationVector1D>) {
    // A later animation started on dx cancels this call with an exception.
    dx.animateTo(0f)
}
