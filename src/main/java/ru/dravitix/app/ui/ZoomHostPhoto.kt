/*
 * Shows the zoomed host as a VisitCircle video or, as a fallback, a cropped photo, both at one
 * size taken from the box constraints. The video is used while r.video is set and failed is false;
 * an error reported through onFail sets failed, and the next recomposition shows the photo.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
private fun BoxWithConstraintsScope.ZoomHostPhoto(r: Zoom.Req, failed: MutableState<Boolean>) {
    // Shared by clip and border so the outline matches the clipped corners. Size example: a
    // 400x700dp box gives min(344dp, 448dp, 512dp) = 344dp.
    val shape = RoundedCornerShape(22.dp)
    // Размер: 86% ширины или 64% высоты (что меньше), но не больше 512dp.
    val auraSize = minOf(maxWidth * 0.86f, maxHeight * 0.64f, 512.dp)
    val videoOk = r.video != null && !failed.value
    if (videoOk) {
        // Keyed on failed, so the same callback is kept across recompositions.
        val onFail = remember(failed) { { failed.value = true } }
        VisitCircle(r, auraSize, onFail)
    } else {
        AsyncImage(r.photo, "Фото: ${r.name}",
            modifier = Modifier
                .size(auraSize)
                .clip(shape)
                .background(ink2)
                .border(1.dp, Color.White.copy(alpha = 0.14f), shape),
            contentScale = ContentScale.Crop)
    }
}
