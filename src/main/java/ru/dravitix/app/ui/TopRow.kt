package ru.dravitix.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Cover, badge and rightSub may be null; child defaults to false.
 */
data class TopRow(
    val id: Int, val title: String, val author: String, val cover: String?, val live: Boolean,
    val left: String, val badge: String?, val badgeColor: Color, val right: String, val rightSub: String?,
    val child: Boolean = false,
)
