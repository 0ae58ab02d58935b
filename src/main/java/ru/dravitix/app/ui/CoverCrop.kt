/*
 * Shows a full-screen dialog where the user pans and pinch-zooms a bitmap inside a 3:4 frame, then
 * encodes exactly the framed region as a 1080×1440 JPEG. The scale and offset are Compose state,
 * in frame pixels. They are shared by the gesture handler, the Canvas drawing and the commit
 * lambda. Each gesture updates them and passes the offset through clampOffset so the image keeps
 * covering the frame. The commit lambda is stored in CropActions.save, and the upload button
 * invokes it and hands the bytes to onDone.
 */
package ru.dravitix.app.ui

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Размер экспорта, 3:4. Поле и сам экспорт делят одну
// геометрию: обрезается ровно то, что видно в рамке.
private const val OUT_W = 1080
private const val OUT_H = 1440

/**
 * Модалка выбора кадра обложки: жесты (pinch/pan) в 3:4-рамке + сетка правила
 * третей. Экспорт — локальный кроп исходника в JPEG 1080×1440.
 */
@Composable
fun CoverCropDialog(
    bmp: Bitmap,
    busy: Boolean,
    onCancel: () -> Unit,
    onDone: (ByteArray) -> Unit,
) {
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier.fillMaxSize().background(ink).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("Обложка песни", color = paper, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "Передвиньте картинку пальцем, двумя пальцами — увеличить. В рамке — то, что увидят слушатели.",
                Modifier.padding(top = 6.dp, bottom = 16.dp), color = haze, fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )

            BoxWithConstraints(
                Modifier.fillMaxWidth().weight(1f, fill = false),
                contentAlignment = Alignment.Center,
            ) {
                val d = LocalDensity.current
                // Рамка 3:4: ширина не больше 3/4 доступной высоты и не больше 340dp.
                val fw = with(d) { min(maxWidth.toPx(), min(maxHeight.toPx() * 3f / 4f, 340.dp.toPx())) }
                val fh = fw * 4f / 3f
                // This is the smallest scale at which the bitmap fills the frame on both axes.
                // Example: a 2000×1500 bitmap in a 300×400 px frame gives max(0.15, 0.2667) =
                // 0.2667, so the image is drawn at 533×400.
                val baseScale = max(fw / bmp.width, fh / bmp.height) // cover
                // Keying on bmp and fw resets the zoom and centring when the bitmap or the frame
                // width changes, for example on rotation.
                val scale = remember(bmp, fw) { mutableFloatStateOf(baseScale) }
                // Starts centred. In the example above the x offset is (300 − 533) / 2 ≈ −117 and
                // the y offset is 0.
                val offset = remember(bmp, fw) {
                    mutableStateOf(
                        Offset(
                            (fw - bmp.width * baseScale) / 2f,
                            (fh - bmp.height * baseScale) / 2f,
                        )
                    )
                }
                // The conversion is remembered per bitmap, so it is not redone on every
                // recomposition.
                val ib = remember(bmp) { bmp.asImageBitmap() }

                Box(
                    Modifier
                        .size(with(d) { fw.toDp() }, with(d) { fh.toDp() })
                        .clipToBounds()
                        .background(ink2)
                        .pointerInput(bmp, fw) {
                            // Пинч: масштаб относительно точки контакта, от cover до 6× cover.
                            detectTransformGestures { centroid, pan, zoom, _ ->
                                val newScale = (scale.floatValue * zoom).coerceIn(baseScale, baseScale * 6f)
                                // k is the actual zoom ratio after clamping, so at the scale
                                // limits k is 1 and the image does not jump.
                                val k = newScale / scale.floatValue
                                // Точка под пальцами остаётся на месте, плюс смещение панорамы.
                                val moved = Offset(
                                    centroid.x - (centroid.x - offset.value.x) * k,
                                    centroid.y - (centroid.y - offset.value.y) * k,
                                ) + pan
                                scale.floatValue = newScale
                                // The scale is written first, and the offset is then clamped using
                                // that same newScale.
                                offset.value = clampOffset(fw, fh, bmp, moved, newScale)
                            }
                        },
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Reads the same scale and offset state as the gesture handler, so the
                        // drawing matches what cropJpeg will cut.
                        drawImage(
                            image = ib,
                            dstOffset = IntOffset(offset.value.x.roundToInt(), offset.value.y.roundToInt()),
                            dstSize = IntSize(
                                (bmp.width * scale.floatValue).roundToInt(),
                                (bmp.height * scale.floatValue).roundToInt(),
                            ),
                        )
                        // Сетка 3×3 правила третей.
                        val grid = Color.White.copy(alpha = 0.25f)
                        // Draws two vertical and two horizontal lines at 1/3 and 2/3 of the frame
                        // size.
                        for (i in 1..2) {
                            drawLine(grid, Offset(size.width * i / 3f, 0f), Offset(size.width * i / 3f, size.height), 1f)
                            drawLine(grid, Offset(0f, size.height * i / 3f), Offset(size.width, size.height * i / 3f), 1f)
                        }
                        drawRect(Color.White.copy(alpha = 0.6f), style = Stroke(2f))
                    }
                }

                // The lambda captures the state holders rather than their values, so it reads the
                // current offset and scale when it is invoked.
                val commit = remember(offset, scale, fw, fh, bmp) {
                    { cropJpeg(fixed = fw, fixedH = fh, bmp = bmp, offset = offset.value, s = scale.floatValue) }
                }
                // This assignment runs on every recomposition of this block, replacing the
                // previous lambda.
                CropActions.save = commit
            }

            Spacer(Modifier.height(20.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onCancel, modifier = Modifier.weight(1f).height(50.dp), shape = RoundedCornerShape(25.dp),
                ) { Text("Отмена") }
                Button(
                    onClick = {
                        val img = CropActions.save?.invoke() ?: return@Button
                        onDone(img)
                    },
                    enabled = !busy,
                    modifier = Modifier.weight(1f).height(50.dp),
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) { Text(if (busy) "Загружаем…" else "Загрузить", fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/** Панорама не выводит картинку за края рамки. */
private fun clampOffset(fw: Float, fh: Float, bmp: Bitmap, o: Offset, s: Float): Offset {
    // The offset may range from minX to 0. In the 533 px-wide example, minX = 300 − 533 = −233, so
    // the image's right edge never moves inside the frame.
    val minX = fw - bmp.width * s
    val minY = fh - bmp.height * s
    return Offset(o.x.coerceIn(minX, 0f), o.y.coerceIn(minY, 0f))
}

/** Кроп исходника под экранные жесты → JPEG 1080×1440 (3:4). */
private fun cropJpeg(fixed: Float, fixedH: Float, bmp: Bitmap, offset: Offset, s: Float): ByteArray {
    // This maps the frame's top-left corner back to bitmap pixels. With offset (−120, 0) and s =
    // 0.2667, sx = 450 and sy = 0. coerceAtLeast(0) keeps the rectangle's left and top edges
    // non-negative.
    val sx = ((0f - offset.x) / s).roundToInt().coerceAtLeast(0)
    val sy = ((0f - offset.y) / s).roundToInt().coerceAtLeast(0)
    // The frame size in source pixels: 300 / 0.2667 = 1125 wide and 400 / 0.2667 = 1500 tall,
    // which is again 3:4.
    val sw = (fixed / s).roundToInt()
    val sh = (fixedH / s).roundToInt()
    val out = Bitmap.createBitmap(OUT_W, OUT_H, Bitmap.Config.ARGB_8888)
    // The source rectangle (450, 0, 1575, 1500) is scaled with bitmap filtering into the full
    // 1080×1440 output. The right and bottom edges are capped at the bitmap size, which absorbs
    // rounding overshoot.
    android.graphics.Canvas(out).drawBitmap(
        bmp,
        android.graphics.Rect(sx, sy, (sx + sw).coerceAtMost(bmp.width), (sy + sh).coerceAtMost(bmp.height)),
        android.graphics.Rect(0, 0, OUT_W, OUT_H),
        Paint(Paint.FILTER_BITMAP_FLAG),
    )
    // The image is compressed as JPEG at quality 90 into memory, and `use` closes the stream after
    // the bytes are copied out.
    return ByteArrayOutputStream().use { bos ->
        out.compress(Bitmap.CompressFormat.JPEG, 90, bos)
        bos.toByteArray()
    }
}
