package ru.dravitix.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Cover, move and scoreSuffix may be null; tied defaults to false.
 */
data class TopRow(
    val id: Int, val title: String, val author: String, val cover: String?, val live: Boolean,
    val place: String, val move: String?, val moveColor: Color, val score: String, val scoreSuffix: String?,
    val tied: Boolean = false,
)
