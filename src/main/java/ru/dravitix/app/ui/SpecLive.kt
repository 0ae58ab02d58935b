package ru.dravitix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import kotlin.collections.ArrayDeque

/**
 * Живой спектр: 16 сглаженных полос [smooth], а также [bass], [punch], [prog],
 * [tick] и очередь отметок [hits].
 */
class SpecLive {
    /**
     * Plain array, not snapshot state: writing its elements does not trigger recomposition.
     */
    val smooth = FloatArray(16)
    /* Значения хранятся в снапшот-стейтах: при их изменении Compose
       перерисовывает тех, кто их читает. */
    var bass by mutableFloatStateOf(0f)
    var punch by mutableFloatStateOf(0f)
    var prog by mutableFloatStateOf(0f)
    var tick by mutableLongStateOf(0L)
    /**
     * Also not observed by Compose.
     */
    val hits = ArrayDeque<Long>()
}
