package ru.dravitix.app.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub

/* =========================================================================
 * STAGE — обложка-блюр фон, диск, лирика, угловые эквалайзеры.
 * ========================================================================= */
@Composable
private fun SingStage(track: Track?, kar: Kar?, live: SpecLive, playing: Boolean, pos: Long, dur: Long) {
    Box(
        Modifier
            .fillMaxSize()
            .background(ink)
            // ВСЯ сцена — тап = пауза/плей.
            .clickableNoRipple { Hub.toggle() },
    ) {
        // Размытая обложка на весь фон (блюр только на API 31+).
        AsyncImage(
            track?.cover, null,
            Modifier.fillMaxSize().then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(50.dp) else Modifier),
            contentScale = ContentScale.Crop, alpha = 0.35f
        )
        // Затемняющий градиент поверх обложки, чтобы текст читался.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(ink.copy(0.55f), ink.copy(0.78f), ink.copy(0.92f)))
            )
        )

        // BoxWithConstraints supplies maxWidth for the disc size and still lets the CornerEq calls
        // use align.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Размер диска от ширины; в режиме текста меньше.
            val diskSize = maxWidth * if (kar != null) 0.62f else 0.74f
            // Ripples takes a pixel radius, so the dp size is converted with the current density.
            val diskPx = LocalDensity.current.run { diskSize.toPx() }
            // Inset padding comes before the fixed padding, so 58.dp and 34.dp are measured from
            // the system bars, not the screen edges.
            Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                    .padding(top = 58.dp, bottom = 34.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // В режиме текста — название/рег над диском компактно (без большого отступа).
                if (kar != null) TitleBlock(track)

                // Диск с кругами по центру.
                Box(Modifier.padding(top = if (kar != null) 14.dp else 40.dp), contentAlignment = Alignment.Center) {
                    // Ripples comes before DiscScene so the disc draws over the rings. The radius
                    // is in pixels, 1.3 × diskPx / 2 / 1.52; for example, diskPx 600 gives 600 / 2
                    // / 1.52 ≈ 197.4, times 1.3 ≈ 256.6 px.
                    Ripples(live, null, 1.3f * (diskPx / 2 / 1.52f), Modifier.size(diskSize))
                    DiscScene(live, track?.cover, playing, Modifier.size(diskSize))
                }

                // Обычный режим — фикс-зазор до названия (в text-режиме TitleBlock уже выше).
                if (kar == null) { Spacer(Modifier.height(22.dp)); TitleBlock(track) }

                // Лирика (когда есть текст) — блок под диском на оставшуюся высоту.
                if (kar != null) {
                    // weight(1f) gives the lyrics only the height left after the title, disc and
                    // footer text, so a long text cannot push the footer off screen.
                    Box(
                        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 22.dp),
                        contentAlignment = Alignment.Center
                    ) { SingLines(kar, pos, dur) }
                }

                // Подпись — в самом низу (без текста прижимаем к низу через растягивающий spacer).
                if (kar == null) Spacer(Modifier.weight(1f))
                Text("musicapp.example", color = paper.copy(0.45f), fontSize = 14.sp,
                    fontFamily = unbounded)
            }

            // Угловые деко-эквалайзеры по четырём углам.
            CornerEq(live, true, false,
                Modifier.align(Alignment.TopStart)
                    .statusBarsPadding().padding(start = 20.dp, top = 72.dp))
            // Across the four calls, the first flag is true for the top corners and the second for
            // the end corners; each applies its own insets because it sits outside the Column.
            CornerEq(live, true, true,
                Modifier.align(Alignment.TopEnd)
                    .statusBarsPadding().padding(top = 72.dp, end = 20.dp))
            CornerEq(live, false, false,
                Modifier.align(Alignment.BottomStart)
                    .navigationBarsPadding().padding(start = 20.dp, bottom = 40.dp))
            CornerEq(live, false, true,
                Modifier.align(Alignment.BottomEnd)
                    .navigationBarsPadding().padding(end = 20.dp, bottom = 40.dp))
        }
    }
}
