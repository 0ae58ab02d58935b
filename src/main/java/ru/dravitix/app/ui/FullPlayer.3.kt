package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Source

private fun close() { FullPlayer.open.value = false }

// Свайп по полному плееру: вверх — следующий трек, вниз — предыдущий.
// В радио песни не листаются: вниз закрывает плеер, вверх показывает короткий тост.
private fun CoroutineScope.swipe(
    radio: Boolean, ctx: Context, src: Source, off: Animatable<Float, AnimationVector1D>, far: Float, up: Boolean
) = launch {
    if (radio) {
        if (!up) close()                       // свайп вниз = назад
        else Toast.makeText(ctx, if (src is Source.Mood) "Это радио настроения — песни в нём не листаются. Другое настроение — сдвиньте шкалу" else "Это общий эфир — песни в нём не листаются. Листать можно в Навигаторе, Топах и МУДе", Toast.LENGTH_SHORT).show()
        // просто вернуть плеер на место
        off.animateTo(0f)
        // Radio never changes the track; the player only springs back.
        return@launch
    }
    // уход за экран, смена трека, въезд обратно с другой стороны
    off.animateTo(if (up) -far else far, tween(180))
    // The track changes only once the old one is fully off screen.
    if (up) Hub.next() else Hub.prevTrack()
    // Jump to the opposite edge without animation, so the new track enters from the other side.
    off.snapTo(if (up) far else -far)
    off.animateTo(0f, tween(220))
}
