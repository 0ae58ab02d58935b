/*
 * Builds the author's own cabinet screen and the shared pieces it and the song screens use: pill
 * buttons, setting rows, toggles, cards, warning plates, status chips, an edit overlay and a
 * reorder dialog. Actions launch in a composition's coroutine scope and report failures as toasts,
 * rethrowing cancellation so a screen that leaves stops its work instead of toasting. AuthorScreen
 * keeps its dialog flags and album selection in remembered state. It refetches /api/me when meRev
 * or the saved text changes, and refetches albums when the tracks flow emits or albRev is bumped,
 * so mutations bump those counters to refresh the view.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.Coin
import ru.dravitix.app.net.MyTrack
import ru.dravitix.app.net.SunoProfile

/** Кабинет: какая вкладка выбрана — "author" или "listener". */
object Cabinet {
    /**
     * Shared across screens; starts on the author tab.
     */
    val view = MutableStateFlow("author")
}

/** Цвет предупреждений кабинета автора (нет файла, «по ссылке»). */
internal val warn = Color(0xFFFBBF24)

/** Время по-русски: «12 мая в 18:00». */
fun whenText(at: Double): String =
    SimpleDateFormat("d MMMM 'в' HH:mm", Locale("ru")).format(Date((at * 1000).toLong()))

/**
 * Действие над своей песней: пока идёт — надпись [msg] в busy, по успеху тост [ok], ошибка — тостом.
 */
fun myTrackScreenAct(
    scope: CoroutineScope, busy: MutableState<String?>, ctx: Context, msg: String, ok: String? = null,
    block: suspend () -> Unit,
) {
    // busy holds msg while the block runs so the caller can show it; the ok toast appears only on
    // success and when ok is given.
    scope.launch {
        busy.value = msg
        // runCatching also catches CancellationException, so it is rethrown here to let
        // cancellation propagate instead of being shown as an error toast.
        runCatching { block() }.onSuccess { ok?.let { toast(ctx, it) } }.onFailure { if (it is CancellationException) throw it; toast(ctx, it.message) }
        busy.value = null
    }
}

/** Сдвиг строки диалога порядка на [d] и сохранение нового порядка. */
fun reorderDialogMove(
    scope: CoroutineScope, list: MutableState<List<String>>, save: suspend (List<String>) -> Unit,
    ctx: Context, i: Int, d: Int,
) {
    // A copy is edited and then assigned, so list.value gets a new instance and recomposes.
    val l = list.value.toMutableList()
    // A move past either end does nothing. For example, i=2, d=1 on three rows gives 3, which is
    // outside 0..2.
    if (i + d !in l.indices) return
    // Remove then reinsert. For example, [a,b,c] with i=0, d=1: removeAt(0) leaves [b,c], and
    // add(1, a) gives [b,a,c]. The list on screen changes before saving, and a failed save only
    // toasts.
    l.add(i + d, l.removeAt(i)); list.value = l
    scope.launch { runCatching { save(l) }.onFailure { if (it is CancellationException) throw it; toast(ctx, it.message) } }
}

/** Кнопка-пилюля с иконкой: залитая — главное действие. */
@Composable
fun PillAction(label: String, filled: Boolean = false, icon: ImageVector? = null, onClick: () -> Unit) = Row(
    Modifier.clip(CircleShape).background(if (filled) accent else ink1)
        .border(1.dp, if (filled) accent else Color.White.copy(alpha = .14f), CircleShape)
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The spacer is added only with an icon, so a text-only pill has no leading gap.
    if (icon != null) { Icon(icon, null, tint = if (filled) Color.White else paper, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)) }
    Text(label, color = if (filled) Color.White else paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

/** Строка настройки своей песни: иконка, название, текущее значение. */
@Composable
fun Setting(icon: ImageVector?, title: String, sub: String?, danger: Boolean = false, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The danger colour tints both the title and the icon; otherwise the icon uses haze.
    val c = if (danger) Color(0xFFFF6B6B) else paper
    // With no icon, an equal-size spacer keeps titles aligned with the rows that have one.
    if (icon != null) Icon(icon, null, tint = if (danger) c else haze, modifier = Modifier.size(22.dp))
    else Spacer(Modifier.size(22.dp))
    Spacer(Modifier.width(14.dp))
    Column(Modifier.weight(1f)) {
        Text(title, color = c, fontSize = 16.sp)
        // A null or blank value hides the second line entirely; a long value is cut to two lines.
        if (!sub.isNullOrBlank()) Text(sub, color = haze2, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Переключатель с пояснением (настройки своей песни). */
@Composable
fun Toggle(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(
    Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The whole row flips the value as well as the switch itself; both report the new value
    // through onChange.
    Column(Modifier.weight(1f)) {
        Text(title, color = paper, fontSize = 16.sp)
        Text(sub, color = haze2, fontSize = 13.sp)
    }
    Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(
        checkedTrackColor = accent, checkedThumbColor = Color.White, uncheckedTrackColor = ink2, uncheckedBorderColor = haze2))
}

/** Карточка кабинета на фоне ink1. */
@Composable
fun CardBox(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp).fillMaxWidth()
        .clip(RoundedCornerShape(14.dp)).background(ink1).padding(14.dp),
    content = content,
)

/** Строка профиля автора: название и значение, тап — изменить. */
@Composable
fun ProfRow(title: String, value: String, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Column(Modifier.weight(1f)) {
        Text(title, color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = haze2, fontSize = 13.sp)
    }
    // Chevron marking the row as tappable.
    Text("›", color = haze2, fontSize = 20.sp)
}

/** Плашка-предупреждение у своей песни; [hint] — кнопка, которая исправит дело. */
@Composable
fun Alert(text: String, color: Color, hint: (@Composable () -> Unit)? = null) = Column(
    Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp).fillMaxWidth()
        .clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = .1f))
        .border(1.dp, color.copy(alpha = .4f), RoundedCornerShape(14.dp)).padding(14.dp),
) {
    Text(text, color = paper, fontSize = 14.sp, lineHeight = 20.sp)
    // The gap and button appear only when a fixing action is supplied.
    if (hint != null) { Spacer(Modifier.size(10.dp)); hint() }
}

/**
 * Wraps the picker button as a composable lambda so it can be passed as Alert's hint.
 */
internal fun MyTrackAudioHint(pickAudio: ManagedActivityResultLauncher<String, Uri?>): @Composable () -> Unit =
    { PickAudioButton(pickAudio) }

/**
 * Same wrapping for the publish button, used when a song is available only by link.
 */
internal fun MyTrackLinkHint(releaseAfter: MutableState<Boolean>, dialog: MutableState<String?>): @Composable () -> Unit =
    { PublishButton(releaseAfter, dialog) }

/** Метки песни — как в справке кабинета: эфир, по ссылке, нет файла, (!), подписка Suno, A/B. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StatusChips(track: MyTrack) {
    // Seconds as a Double, the same unit as radioUntil and releaseAt (whenText multiplies by
    // 1000).
    val now = System.currentTimeMillis() / 1000.0
    val chips = buildList {
        if (track.blocked) add("⛔ Снята модератором" to Color(0xFFFF6B6B))
        // A radio slot is shown only while it is still in the future; an expired or null time adds
        // nothing.
        track.radioUntil?.takeIf { it > now }?.let { add("🎙 В эфире до ${whenText(it)}" to Color(0xFF4ADE80)) }
        // Adds the end date only when releaseAt is set; otherwise the plain label is used.
        if (track.unlisted) add((track.releaseAt?.let { "🔗 По ссылке до ${whenText(it)}" } ?: "🔗 По ссылке") to warn)
        if (!track.hasFile) add("Нет файла" to warn)
        if (track.explicit) add("(!)" to haze)
        if (!track.sunoOwn.isNullOrBlank()) add("💳 Подписка Suno" to haze)
        if (track.abOn) add("A/B-тест" to accent)
    }
    // With no applicable labels the row is not drawn at all.
    if (chips.isEmpty()) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        chips.forEach { (t, c) ->
            Text(t, color = c, fontSize = 12.sp, maxLines = 1, modifier = Modifier.clip(RoundedCornerShape(50))
                .border(1.dp, c.copy(alpha = .45f), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp))
        }
    }
}

/** Своя песня в списке кабинета. */
@Composable
fun MyTrackRow(track: MyTrack, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    AsyncImage(track.t.cover, null, Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).background(ink2),
        contentScale = ContentScale.Crop)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
        Text(track.t.title, color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // The album suffix is added only for a non-blank album name.
        Text("🎧 ${track.t.plays}  ♥ ${track.t.votes}" + if (track.t.album.isNotBlank()) "  · ${track.t.album}" else "",
            color = haze2, fontSize = 12.sp, maxLines = 1)
        StatusChips(track)
    }
}

/** Какие профили Suno показывать на странице автора. */
@Composable
fun ShownCard(list: List<SunoProfile>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the handle of the profile whose toggle is in flight; null means no change is pending.
    val busy = remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(top = 8.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ink1).padding(vertical = 4.dp)) {
        Text("На странице автора", color = haze2, fontSize = 12.sp, modifier = Modifier.padding(start = 14.dp, top = 6.dp))
        list.forEach { p ->
            val h = "@" + p.handle.removePrefix("@")
            Toggle(h, if (p.shown) "показывается" else "скрыт", p.shown) { on ->
                if (busy.value == null) { busy.value = p.handle; scope.launch { shownCardToggle(p, on, ctx, h, busy) } }
            }
        }
    }
}

/** Содержимое кнопки «Удалить» в подтверждении удаления песни. */
internal fun authorCabSingletonLambda(): @Composable RowScope.() -> Unit =
    { Text("Удалить", color = Color(0xFFFF6B6B), fontWeight = FontWeight.Bold) }

/** Диалог порядка: строки двигаются стрелками, каждый сдвиг сразу сохраняется. */
@Composable
fun ReorderDialog(title: String, list: MutableState<List<String>>, label: (String) -> String,
                  save: suspend (List<String>) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose, containerColor = ink1,
        title = { Text(title, color = paper) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Rows are addressed by index; each ReorderItem gets the same list state and save,
                // so a move re-reads the current list.
                items(list.value.size) { i -> with(ReorderItem(label, scope, save, ctx, list)) { Item(i) } }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Готово", color = accent) } },
    )
}

/** Окно правки поверх экрана (в том же окне, что и экран): заголовок, поля и кнопки. */
@Composable
fun EditSheet(title: String, onClose: () -> Unit, buttons: @Composable RowScope.() -> Unit, content: @Composable ColumnScope.() -> Unit) = Box(
    Modifier.fillMaxSize().background(Color.Black.copy(alpha = .6f)).clickableNoRipple(onClose).padding(20.dp),
    contentAlignment = Alignment.Center,
) {
    // The empty no-ripple click swallows taps on the panel so they do not reach the backdrop,
    // where any tap calls onClose.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(ink1).clickableNoRipple {}.padding(20.dp)) {
        Text(title, color = paper, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
        content()
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End, content = buttons)
    }
}

/** Правка одной строки текста. */
@Composable
fun TextDialog(title: String, initial: String, ok: String = "Сохранить", onClose: () -> Unit, onOk: (String) -> Unit) {
    // Seeded from initial only on first composition; a later change to initial does not reset the
    // field.
    val v = remember { mutableStateOf(initial) }
    EditSheet(title, onClose, buttons = {
        TextButton(onClick = onClose) { Text(Strings.cancel, color = haze) }
        TextButton(onClick = { onOk(v.value) }) { Text(ok, color = accent, fontWeight = FontWeight.Bold) }
    }) { OutlinedTextField(v.value, { v.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
}

/** Создание альбома: название и песни галочками. */
@Composable
fun CreateAlbumDialog(tracks: List<MyTrack>, alb: MutableState<String?>, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf(setOf<Int>()) }
    val creating = remember { mutableStateOf(false) }
    EditSheet("Новый альбом", onClose, buttons = {
        TextButton(onClick = onClose) { Text(Strings.cancel, color = haze) }
        TextButton(onClick = {
            if (!creating.value && name.value.isNotBlank() && picked.value.isNotEmpty()) {
                creating.value = true
                scope.launch {
                    // Ids keep the track list's order, not the order of ticking. The sheet closes
                    // only if createAlbum returns normally, and finally always clears creating.
                    try { createAlbum(name.value.trim(), tracks.map { it.t.id }.filter { it in picked.value }, ctx, alb); onClose() }
                    finally { creating.value = false }
                }
            }
        }) {
            // The count is shown live, and the label is greyed while the name or selection is
            // missing.
            Text("Создать · ${picked.value.size}",
                color = if (name.value.isBlank() || picked.value.isEmpty()) haze2 else accent)
        }
    }) {
        OutlinedTextField(name.value, { name.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Название альбома", color = haze2) })
        LazyColumn(Modifier.heightIn(max = 360.dp).padding(top = 8.dp)) {
            items(tracks.size) { i -> CreateAlbumTrackItem(tracks, i, picked) }
        }
    }
}

/** Свой кабинет автора: профили, монетка, альбомы и песни. */
@Composable
fun AuthorScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val profiles = Author.profiles.collectAsState()
    val tracks by Author.tracks.collectAsState()
    val saved by TextEdit.saved.collectAsState()
    // Parsed /api/me response, used for the profile rows and the author-name dialog.
    val meJ = remember { mutableStateOf<JSONObject?>(null) }
    // Bumped after saving the author name to force /api/me to be fetched again.
    val meRev = remember { mutableStateOf(0) }
    val nameDlg = remember { mutableStateOf(false) }
    val coin = remember { mutableStateOf<Coin?>(null) }
    val flipPick = remember { mutableStateOf(false) }
    val createAlb = remember { mutableStateOf(false) }
    val albums = remember { mutableStateOf<List<Author.Album>>(emptyList()) }
    val alb = remember { mutableStateOf<String?>(null) }
    val albRev = remember { mutableStateOf(0) }
    val renameAlb = remember { mutableStateOf(false) }
    val orderSongs = remember { mutableStateOf(false) }
    val orderAlbums = remember { mutableStateOf(false) }

    // Reloads the profile when meRev is bumped or the saved text from TextEdit changes; a failure
    // keeps the last value.
    LaunchedEffect(meRev.value, saved) { runCatching { Api.call("/api/me") }.onSuccess { meJ.value = it } }
    // Runs once per entry: tracks first, then the coin.
    LaunchedEffect(Unit) { loadTracksOrToast(ctx); CoinLoader(coin).load() }
    // Keyed on the tracks list and albRev, so album changes made elsewhere or here refresh the
    // album list.
    LaunchedEffect(tracks, albRev.value) { runCatching { Author.albums() }.onSuccess { albums.value = it } }

    // Tracks may still be null before the first load; treated as no songs.
    val list = tracks.orEmpty()
    val noAlb = list.filter { it.t.album.isBlank() }
    val album = albums.value.firstOrNull { it.name == alb.value }
    // No album selected shows every song; the sentinel value shows only songs with a blank album.
    // An album name shows its songs ordered by albumPos, with unpositioned ones last via
    // Int.MAX_VALUE.
    val shown = when (alb.value) {
        null -> list
        "\u0000none" -> noAlb
        else -> list.filter { it.t.album == alb.value }.sortedBy { it.t.albumPos ?: Int.MAX_VALUE }
    }
    // A cancelled pick (null uri) or no album selected does nothing; otherwise the image is
    // uploaded as the selected album's cover and albRev is passed to refresh the list.
    val pickAlbCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val a = album
        if (uri != null && a != null) scope.launch { authorHomePickAlbCover(ctx, a.name, uri, albRev) }
    }

    Box(Modifier.fillMaxSize()) {
    LazyColumn(Modifier.fillMaxSize()) {
        item { with(AuthorHomeItemContent(profiles, ctx, meJ, nameDlg)) { Content() } }
        // The coin card appears only after the coin has loaded.
        coin.value?.let { c -> item { Spacer(Modifier.size(12.dp)); with(CoinCardItem(c, flipPick)) { Item() } } }
        // Creating an album is offered only with at least two songs.
        if (list.size >= 2) item { with(AuthorHomeCreateAlbumItem(createAlb)) { Content() } }
        item { with(AlbumsHeader(tracks, albums)) { Item() } }
        if (albums.value.isNotEmpty()) item { with(AlbumsRow(noAlb, alb, albums, orderAlbums)) { invoke() } }
        if (album != null) item { AlbumItemContent(album, pickAlbCover, scope, ctx, renameAlb, orderSongs, albRev, profiles)(this) }
        // Keyed by track id so rows keep their state when the filter or order changes.
        items(shown.size, key = { shown[it].t.id }) { i -> with(AuthorHomeTracksContent(shown)) { Content(i) } }
    }

    // The field starts with author_name.name from /api/me, or empty before it loads.
    if (nameDlg.value) TextDialog("Имя автора", meJ.value?.optJSONObject("author_name")?.optString("name").orEmpty(),
        onClose = { nameDlg.value = false }) { v -> nameDlg.value = false; scope.launch { saveAuthorName(v, ctx, meRev) } }
    if (flipPick.value) {
        val now = System.currentTimeMillis() / 1000.0
        // Only songs that have a file, are listed, are not blocked and are not on the radio now
        // can be chosen; a null radioUntil counts as 0, so a song never aired qualifies.
        val can = list.filter { it.hasFile && !it.unlisted && !it.blocked && (it.radioUntil ?: 0.0) < now }
        AlertDialog(
            onDismissRequest = { flipPick.value = false }, containerColor = ink1,
            title = { Text("На какую песню бросить?", color = paper) },
            text = {
                if (can.isEmpty()) Text("Бросить можно песню со своим файлом, в каталоге и не стоящую уже в эфире.", color = haze)
                else LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    // The picker closes before the flip request starts.
                    items(can.size) { i -> MyTrackRow(can[i]) { flipPick.value = false; scope.launch { flipTrack(can[i], ctx, coin) } } }
                }
            },
            confirmButton = { TextButton(onClick = { flipPick.value = false }) { Text(Strings.cancel, color = haze) } },
        )
    }
    if (createAlb.value) CreateAlbumDialog(list, alb) { createAlb.value = false }
    if (renameAlb.value && album != null) TextDialog("Название альбома", album.name, onClose = { renameAlb.value = false }) { v ->
        renameAlb.value = false
        // A blank name is ignored; after the rename finishes, albRev is bumped to reload the
        // albums.
        if (v.isNotBlank()) scope.launch { AuthorHomeRenameAlbum(album.name, v, ctx, alb).run(); albRev.value++ }
    }
    if (orderSongs.value && album != null) {
        // Ids are kept as strings because ReorderDialog works on strings; the snapshot resets when
        // another album is selected.
        val ids = remember(album.name) { mutableStateOf(shown.map { it.t.id.toString() }) }
        // Ids are converted back to Int on every save; a missing track shows an empty label.
        ReorderDialog("Порядок песен", ids, { id -> list.firstOrNull { it.t.id.toString() == id }?.t?.title.orEmpty() },
            { l -> Author.albumTracksOrder(album.name, l.map { it.toInt() }) }) { orderSongs.value = false }
    }
    if (orderAlbums.value) {
        // The names are taken when the dialog opens; closing bumps albRev so the albums reload in
        // the saved order.
        val names = remember { mutableStateOf(albums.value.map { it.name }) }
        ReorderDialog("Порядок альбомов", names, { it }, { l -> Author.albumsOrder(l) }) { orderAlbums.value = false; albRev.value++ }
    }
    }
}
