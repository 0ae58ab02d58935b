/*
 * Shows video links in the chat as preview cards and, on tap, as an inline WebView player. The
 * shared state ChatVideo.open connects the two: ChatVideoCard writes the tapped ChatVid into it,
 * and ChatVideoPlayer draws only while it is non-null. Each close action writes null to it.
 * Opening a video asks Hub to pause the app's own player, and after that step the video closes as
 * soon as Hub reports playback again. The WebView loads a small HTML page that wraps the video's
 * src in an iframe, and top-level navigations go to Nav.openUrl instead of loading in place.
 */
package ru.dravitix.app.ui

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import ru.dravitix.app.player.Hub

/** Видео, открытое во встроенном плеере чата; null — закрыто. */
internal object ChatVideo {
    /**
     * This is Compose state, so every composable that reads open.value recomposes when a card sets
     * it or a button clears it. It holds one video, so tapping another card replaces the current
     * one.
     */
    val open = mutableStateOf<ChatVid?>(null)
}

/** Превью-карточка видео в чате; по тапу открывает встроенный плеер. */
@Composable
internal fun ChatVideoCard(v: ChatVid, maxWidth: Dp) {
    Row(
        Modifier.padding(top = 6.dp).widthIn(max = maxWidth).clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1A1030)).border(1.dp, Color(0x2EF4F0FF), RoundedCornerShape(12.dp))
            .clickable { ChatVideo.open.value = v },
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(112.dp).aspectRatio(16f / 9f).background(Color.Black), contentAlignment = Alignment.Center) {
            // thumb is optional. Without it, the black 16:9 box and the play badge still show.
            if (v.thumb != null) AsyncImage(v.thumb, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            Box(Modifier.size(32.dp).clip(CircleShape).background(Color(0xB80A0713)).border(1.5.dp, Color.White, CircleShape), contentAlignment = Alignment.Center) {
                Text("▶", color = Color.White, fontSize = 13.sp)
            }
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(v.name.uppercase(), color = Color(0xFF8B84AA), fontSize = 11.sp, letterSpacing = 0.6.sp)
            Text("Смотреть видео", color = Color(0xFFF4F0FF), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Встроенный WebView с iframe. Альбомные — на всю ширину, портретные — шириной 280dp.
 *  При открытии ставит плеер на паузу; если плеер снова заиграл, видео закрывается. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ChatVideoPlayer(modifier: Modifier = Modifier) {
    // Reading value here subscribes this composable, so a card tap recomposes it. While the value
    // is null, nothing is drawn.
    val vid = ChatVideo.open.value ?: return
    val ctx = LocalContext.current
    val hub by Hub.state.collectAsStateWithLifecycle()
    // armed is keyed to vid, so it resets to false for each new video and the closing effect stays
    // idle until that video's pause step has run.
    val armed = remember(vid) { mutableStateOf(false) }
    // runCatching catches any exception from checking or pausing Hub.player. armed becomes true
    // either way, so the close watcher starts even if the pause failed.
    LaunchedEffect(vid) { runCatching { if (Hub.player.isPlaying) Hub.player.pause() }; armed.value = true }
    // This effect restarts whenever hub.playing or armed changes. For example, if the user resumes
    // the app's player, playing becomes true while armed is true, open is cleared, and this whole
    // composable disappears.
    LaunchedEffect(hub.playing, armed.value) { if (armed.value && hub.playing) ChatVideo.open.value = null }

    Column(
        modifier.padding(8.dp)
            .then(
                if (vid.tall) Modifier.width(280.dp) else Modifier.fillMaxWidth()
            )
            .clip(RoundedCornerShape(14.dp)).background(Color(0xFF110B20))
            .border(1.dp, Color(0x2EF4F0FF), RoundedCornerShape(14.dp))
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("▶ ${vid.name}", modifier = Modifier.weight(1f), color = Color(0xFFB5AECD), fontSize = 13.sp)
            // Clearing open first removes the inline player before the same URL is opened through
            // Nav.
            Text("↗", modifier = Modifier.clip(CircleShape).clickable { ChatVideo.open.value = null; Nav.openUrl(ctx, vid.url) }.padding(10.dp), color = Color(0xFFF4F0FF), fontSize = 18.sp)
            Text("✕", modifier = Modifier.clip(CircleShape).clickable { ChatVideo.open.value = null }.padding(10.dp), color = Color(0xFFF4F0FF), fontSize = 18.sp)
        }
        // Tall videos use 9:16, capped at 520dp high; others use 16:9. For a 280dp-wide tall card,
        // the height is 280 × 16 / 9 ≈ 498dp, which is under the cap.
        val mediaModifier = if (vid.tall) Modifier.fillMaxWidth().aspectRatio(9f / 16f).heightIn(max = 520.dp) else Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        // key(vid) makes a different video discard the old AndroidView and run factory again. This
        // matters because the HTML is built only inside factory.
        key(vid) {
            AndroidView(
                factory = { c ->
                    WebView(c).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        setBackgroundColor(0xFF000000.toInt())
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // This lets the iframe start playing without a tap, in line with its
                        // allow='autoplay'.
                        settings.mediaPlaybackRequiresUserGesture = false
                        webChromeClient = WebChromeClient()
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                                // Loads that are not in the main frame, such as the iframe and its
                                // inner navigations, stay in the WebView. Returning true cancels a
                                // main-frame load after handing its URL to Nav.
                                if (!req.isForMainFrame) return false
                                Nav.openUrl(c, req.url.toString()); return true
                            }
                        }
                        // Removing apostrophes keeps src from closing the single-quoted src
                        // attribute early.
                        val safeSrc = vid.src.replace("'", "")
                        val html = "<!doctype html><html><head><meta name=viewport content='width=device-width,initial-scale=1'>" +
                            "<style>html,body{margin:0;height:100%;background:#0A0713}iframe{position:absolute;inset:0;border:0;width:100%;height:100%}" +
                            "p{position:absolute;top:50%;width:100%;margin:-10px 0 0;text-align:center;color:#8B84AA;font:14px sans-serif}</style></head>" +
                            "<body><p>Загружаем видео…</p><iframe src='$safeSrc' referrerpolicy='strict-origin-when-cross-origin' allow='autoplay; encrypted-media; fullscreen; picture-in-picture' allowfullscreen></iframe>" +
                            "</body></html>"
                        // The page gets an https base URL instead of being bare data, so the
                        // iframe request comes from a real origin, which referrerpolicy then
                        // limits for cross-origin requests.
                        loadDataWithBaseURL("https://videoapp.example/", html, "text/html", "utf-8", null)
                    }
                },
                modifier = mediaModifier,
                onRelease = { it.stopLoading(); it.loadUrl("about:blank"); it.destroy() }
            )
        }
    }
}
