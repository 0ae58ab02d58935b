package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Общие виджеты и помощники, которыми пользуются экраны разных разделов.

// Цвета и шрифты темы (Theme.kt) под именами, которыми их зовут экраны.
val ink = Ink
val ink0 = Ink  // самый тёмный тон: текст на акценте
val ink1 = Ink1
val ink2 = Ink2
val paper = Paper
val haze = Haze
val haze2 = Haze2
val accent = Accent
val albumPink = AlbumPink
val spectrum = Spectrum
val mono = Mono
val unbounded = Unbounded
val tkOff = TkOff  // TempoHint.kt

/**
 * Holds an index into TABS, not a position in BAR; 0 is Радио.
 */
val currentTab = MutableStateFlow(0) // выбранный таб — общий для всего приложения

/**
 * The click shows no ripple or other indication.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick)

fun plays(n: Int): String = when {
    // Locale.ROOT fixes the decimal point before it becomes a comma. Example: 1500 gives "1,5K",
    // and 12345 rounds to "12K".
    n >= 10000 -> "${Math.round(n / 1000.0)}K"
    n >= 1000 -> String.format(Locale.ROOT, "%.1f", n / 1000.0).replace('.', ',') + "K"
    else -> n.toString()
}

/** «1 песня», «3 песни», «5 песен»: число и слово в нужной форме (одна, несколько, много). */
fun plural(n: Int, one: String, few: String, many: String): String {
    val m100 = n % 100; val m10 = n % 10
    val w = when {
        m100 in 11..14 -> many
        m10 == 1 -> one
        m10 in 2..4 -> few
        else -> many
    }
    return "$n $w"
}
@JvmName("pluralOf")
fun Int.plural(one: String, few: String, many: String): String = plural(this, one, few, many)

// Objects of a JSON array as a list; a missing array gives an empty list.
internal fun objs(arr: JSONArray?): List<JSONObject> =
    (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }

/**
 * A null array yields an empty list. The !! is never reached then, because the range is empty.
 */
@JvmName("objsOf")
internal fun JSONArray?.objs(): List<JSONObject> =
    (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

/** Короткий тост; без текста — «Не получилось». */
fun toast(ctx: Context, s: String?) {
    Toast.makeText(ctx, s ?: "Не получилось", Toast.LENGTH_SHORT).show()
}
@JvmName("toastIn")
fun Context.toast(s: String?) = toast(this, s)

/** Действие в фоне; ошибка показывается тостом. */
fun act(scope: CoroutineScope, ctx: Context, block: suspend () -> Unit) = scope.launch {
    try { block() } catch (e: Exception) { if (e is CancellationException) throw e; toast(ctx, e.message) }
}

/** Поделиться ссылкой через системный выбор приложения. */
fun Context.share(title: String, url: String) = startActivity(Intent.createChooser(
    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, "$title\n$url"), null))
@JvmName("shareOf")
fun share(ctx: Context, title: String, url: String) = ctx.share(title, url)

/** Подписи, общие для диалогов и меню. */
object Strings {
    const val cancel = "Отмена"
    const val open = "Открыть"
    const val report = "Пожаловаться"
}

private const val PHOTO_MAX = 1600  // длинная сторона фото для загрузки, px

/** Фото по uri, ужатое для загрузки: JPEG до PHOTO_MAX px по длинной стороне; null — не открылось. */
fun shrinkPhoto(ctx: Context, uri: Uri): ByteArray? {
    val cr = ctx.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PHOTO_MAX) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    val bmp = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
    val k = PHOTO_MAX.toFloat() / maxOf(bmp.width, bmp.height)
    val out = if (k < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * k).roundToInt(), (bmp.height * k).roundToInt(), true) else bmp
    return ByteArrayOutputStream().use { bos ->
        out.compress(Bitmap.CompressFormat.JPEG, 85, bos)
        bos.toByteArray()
    }
}

/** Шапка экрана из стека: стрелка «назад», заголовок и, если есть, действия справа. */
@Composable
fun TopBar(title: String, actions: @Composable RowScope.() -> Unit = {}) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    IconButton(onClick = { Nav.back() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = paper)
    }
    Text(title, Modifier.weight(1f), color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
    actions()
}

/** Крупная кнопка с иконкой: «Слушать», «Вперемешку». */
@Composable
fun BigButton(icon: ImageVector, text: String, modifier: Modifier = Modifier, onClick: () -> Unit) = Row(
    modifier.clip(RoundedCornerShape(14.dp)).background(ink2).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
) {
    Icon(icon, null, tint = accent, modifier = Modifier.size(20.dp)); Spacer(Modifier.width(6.dp))
    Text(text, color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

@Composable
fun Loading(msg: String? = null) = Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
    // A null message means still loading.
    if (msg != null) Text(msg, color = haze) else CircularProgressIndicator(color = accent)
}

@Composable
fun Chip(text: String, active: Boolean, onClick: () -> Unit) = Text(
    text, color = if (active) ink else paper, fontSize = 13.sp, softWrap = false, maxLines = 1,
    modifier = Modifier.clip(RoundedCornerShape(50)).background(if (active) paper else ink2)
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
)

/**
 * Single-select chip row; onPick always receives the tapped text, never null, even when that chip
 * is already selected.
 */
@Composable
fun Chips(items: List<String>, selected: String?, onPick: (String?) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items are keyed by position only, so inserting before a chip recomposes every chip after
        // it.
        items(items.size) { i ->
            val v = items[i]
            // Equality on the text, so a null selection highlights nothing and duplicate items all
            // highlight together.
            val on = selected == v
            Text(
                v,
                Modifier.clip(RoundedCornerShape(50))
                    .background(if (on) accent else ink1)
                    .clickable { onPick(v) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (on) ink0 else paper,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * With the default highlighted = false, the neutral border and haze text apply.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Tag(text: String, modifier: Modifier = Modifier, highlighted: Boolean = false, onClick: () -> Unit) =
    Text(
        text, modifier.clip(RoundedCornerShape(50)).border(1.dp, if (highlighted) albumPink.copy(alpha = .45f) else Color.White.copy(alpha = .16f), RoundedCornerShape(50))
            .background(if (highlighted) albumPink.copy(alpha = .08f) else Color.Transparent)
            .combinedClickable { onClick() }.padding(horizontal = 7.dp, vertical = 2.dp),
        color = if (highlighted) paper else haze, fontSize = 10.sp, fontFamily = mono,
        overflow = TextOverflow.Ellipsis, maxLines = 1,
    )

/** Чип «🎛 Тизер» рядом с названием на превью-песне. */
@Composable
fun MixChip(modifier: Modifier = Modifier) = Text("🎛 Тизер", modifier
    .clip(RoundedCornerShape(50))
    .background(Brush.linearGradient(listOf(Color(0x8C7C3AED), Color(0x8CEC4899))))
    .padding(horizontal = 7.dp, vertical = 1.dp),
    color = paper, fontSize = 11.sp, fontWeight = FontWeight.Bold,
    maxLines = 1)

/**
 * Labels are shown in upper case with wide letter spacing. Private like the same label in
 * Settings.kt: BattleNew.kt has its own Label(t) for headings.
 */
@Composable
private fun Label(text: String) =
    Text(text.uppercase(), color = Haze2, fontSize = 11.sp, fontFamily = Mono, letterSpacing = 2.sp)

// Блок: подпись (справа — ссылка more, если задана) и ряд элементов с переносом.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Section(title: String, more: String? = null, onMore: () -> Unit = {}, content: @Composable () -> Unit = {}) {
    // FlowRow wraps the items onto new lines, with 8 dp gaps both across and between lines.
    Column(Modifier.padding(top = 18.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Label(title)
            if (more != null) {
                Spacer(Modifier.weight(1f))
                Text(more, color = accent, fontSize = 13.sp, modifier = Modifier.clickableNoRipple(onMore))
            }
        }
        FlowRow(Modifier.padding(top = 8.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}
