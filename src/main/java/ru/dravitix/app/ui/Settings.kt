/*
 * Builds the account settings screen as one composable, plus small shared widgets (Label, Pill,
 * Toggle, NameDialog) that other screens can reuse. A LaunchedEffect keyed on rev fills me and
 * battleMail through loadSettingsData, so any change to rev reloads the data. Sections are drawn
 * from the loaded JSON, and helpers receive scope, ctx, rev and dialog to run their actions. One
 * string in dialog chooses which modal is drawn at the bottom of the screen. Video-card uploads go
 * through a busy flag that the uploading state reads, so repeated taps are ignored during an
 * upload.
 */
package ru.dravitix.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

@Composable
fun SettingsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null value means the profile has not loaded yet; the screen then shows only a spinner.
    val me = remember { mutableStateOf<JSONObject?>(null) }
    // Starts at true and keeps that value until loadSettingsData replaces it with the server's
    // setting.
    val battleMail = remember { mutableStateOf(true) }
    // Stays null until StreamPills fills it; only the "obs" dialog reads it.
    val stream = remember { mutableStateOf<JSONObject?>(null) }
    // Each successful action bumps rev, which reloads /api/me and /api/battles/me.
    val rev = remember { mutableStateOf(0) }
    // Holds the key of the open modal, or null. The dialog state object is passed to helpers so
    // they can open a modal, and modal is a delegate over the same state for use in this function.
    val dialog = remember { mutableStateOf<String?>(null) }
    var modal by dialog

    // The first composition runs the load once, and each new rev value cancels the running load
    // and starts another.
    LaunchedEffect(rev.value) { loadSettingsData(me, battleMail) }

    // Written by the local uploadVisit and by the suspend uploadVisit it calls; uploading is a
    // read-only view of the same state.
    val busy = remember { mutableStateOf(false) }
    val uploading by busy

    // The flag is set before launching so the video pills ignore taps during an upload; uploadVisit
    // clears it whether the upload succeeds or fails.
    fun uploadVisit(uri: Uri) {
        busy.value = true
        // Calls the four-argument uploadVisit, which is a separate function and not this local
        // one, because the number of arguments differs.
        scope.launch { uploadVisit(ctx, uri, rev, busy) }
    }

    // Видео из галереи
    val visitPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) uploadVisit(uri)
    }
    // Remembered, so the same cache path is used across recompositions, and each new recording
    // overwrites it. getUriForFile throws IllegalArgumentException if the app's FileProvider paths
    // do not cover this directory.
    val visitFile = remember { File(ctx.cacheDir, "visit").apply { mkdirs() }.let { File(it, "visit.mp4") } }

    // После съёмки — заливаем то, что получилось; иначе то, что камера вернула ссылкой
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK && visitFile.length() > 0) {
            // shoot deletes the file before launching the camera. A missing file has length 0, so
            // a leftover earlier clip can never pass this check.
            uploadVisit(FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", visitFile))
        } else {
            // Some camera apps ignore EXTRA_OUTPUT and return a content URI instead. If there is
            // neither a file nor a URI, the result is dropped with no message.
            r.data?.data?.let { uploadVisit(it) }
        }
    }

    // Фото из галереи
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) runSettingsAction(scope, ctx, rev, "Аватар обновлён") { uploadAvatar(ctx, uri) }
    }

    // Opens the system video recorder. Its output goes to visitFile, and the camera launcher above
    // handles the result.
    fun shoot() {
        // Deleting first makes the length check in the camera callback reflect only this
        // recording.
        visitFile.delete()
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", visitFile)
        val i = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The limit is in seconds and matches the 15 seconds promised in the video hint text.
            putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15)
            putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
            // Фронтальная камера: разные приложения камеры читают разные ключи
            putExtra("android.intent.extras.CAMERA_FACING", 1)
            putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            // Grant flags apply to the URIs in the intent's data and clipData. This intent has no
            // data, so the raw clip on the next line carries the output URI and lets the camera
            // app write to it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            clipData = ClipData.newRawUri("", uri)
        }
        // Throwable is caught broadly, for example ActivityNotFoundException when no app handles
        // video capture. The toast points the user to the gallery instead.
        try { camera.launch(i) } catch (_: Throwable) { Toast.makeText(ctx, "Камера не открылась — выберите ролик из галереи", Toast.LENGTH_LONG).show() }
    }

    Column(Modifier.fillMaxSize().background(Ink)) {
        TopBar("Настройки")
        val u = me.value
        if (u == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Accent) }
            // Returning here also skips the dialog block, so no modal can appear before the
            // profile is loaded.
            return@Column
        }
        // Missing objects become empty JSONObjects, so the str calls below read defaults instead
        // of failing.
        val user = u.optJSONObject("user") ?: JSONObject()
        val names = u.optJSONObject("names") ?: JSONObject()
        val handles = u.optJSONArray("handles")
        // handles is null when the key is absent. This flag gates every author-only section, the
        // handle line and the author-page link.
        val hasHandles = (handles?.length() ?: 0) > 0

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Хедер
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(84.dp).clip(RoundedCornerShape(20.dp)).background(Ink2)
                        .clickable { avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                ) {
                    // abs turns the avatar path into an address AsyncImage can load. Tapping the
                    // box opens an image-only picker, and the result goes to uploadAvatar.
                    AsyncImage(abs(user.str("avatar")), "Аватар", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // Карандаш — знак, что аватар можно заменить.
                    Box(Modifier.align(Alignment.BottomEnd).padding(4.dp).size(24.dp).clip(CircleShape).background(Ink),
                        contentAlignment = Alignment.Center) { Text("✎", color = Paper, fontSize = 12.sp) }
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // Uses the profile's chosen name when it is not blank, and the account name
                    // otherwise.
                    val dn = names.str("name").takeIf { it.isNotBlank() } ?: user.str("name")
                    Text(dn, color = Paper, fontSize = 22.sp, fontFamily = Unbounded, lineHeight = 26.sp)
                    if (hasHandles) {
                        // hasHandles guarantees the array is non-null and non-empty. Only the
                        // first handle is shown.
                        val h = handles!!.getJSONObject(0)
                        val disp = h.str("display_name").ifBlank { h.str("handle") }
                        // The prefix is stripped and added again, so "@neo" and "neo" both display
                        // as "@neo".
                        Text("$disp · @${h.str("handle").removePrefix("@")}", color = Haze, fontSize = 13.sp, fontFamily = Mono)
                        Text("✓ Автор Suno подтверждён", color = Color(0xFF4ADE80), fontSize = 12.sp, fontFamily = Mono, modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
            // Свой аватар можно убрать и вернуть прежний
            if (u.optBoolean("avatar_own")) Text(
                "Вернуть аватар из Яндекса / Suno", color = Haze, fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp).clickable { runSettingsAction(scope, ctx, rev, "Свой аватар убран") { deleteAvatar() } },
            )
            // Opens the author page for the first handle, the same one shown in the header.
            if (hasHandles) Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Моя страница автора ↗", color = Paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { Nav.author(handles!!.getJSONObject(0).str("handle")) },
                )
            }

            // Имя пользователя — всегда
            Section("Имя") { NameSection(names, scope, ctx, rev, dialog) }
            // SettingsLoginsContent returns a composable lambda, and the trailing () invokes it
            // within the section. The same pattern is used for author name and about.
            Section("Вход") { SettingsLoginsContent(u, scope, ctx, rev, dialog)() }
            if (hasHandles) {
                // Empty when there is no author_name object, which selects the first hint text
                // below.
                val an = u.optJSONObject("author_name")?.str("name") ?: ""
                Section("Имя автора") { SettingsAuthorNameContent(an, scope, ctx, dialog, rev)() }
                Text(
                    if (an.isBlank()) "Сейчас под песнями — имя профиля Suno. Менять имя можно раз в сутки."
                    else "Это имя стоит под всеми вашими песнями, на странице автора, в чартах и в чате.",
                    color = Haze2, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
                )
                val about = u.str("about")
                Section("Об авторе") { SettingsAboutContent(about)() }
            }
            // The server flag decides whether the video-card section appears at all. vv is null
            // when no video exists, and then the delete pill is hidden.
            if (u.optBoolean("avatar_video_can")) {
                val vv = u.optJSONObject("avatar_video")
                Section("Видеовизитка") {
                    // While uploading is true, both pills do nothing and a small spinner is shown
                    // instead.
                    Pill("Снять видео", false) { if (!uploading) shoot() }
                    Pill("Из галереи", false) {
                        if (!uploading) visitPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                    }
                    if (vv != null) Pill("Удалить", false) { modal = "visitDel" }
                    if (uploading) CircularProgressIndicator(color = Accent, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                }
                val hint = "Короткое видео до 15–20 секунд. В чате у вашего аватара появится розовое " +
                    "кольцо, и по нажатию вместо фото заиграет кружок: сначала без звука, нажатие — " +
                    "со звуком. В круг попадёт середина кадра."
                // The moderation notice is appended only when the current video's hidden flag is
                // true.
                Text(
                    hint + if (vv?.optBoolean("hidden") == true)
                        " На видео пожаловались — его не видно, пока модератор не посмотрит. Можно загрузить другое."
                    else "",
                    color = Haze2, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 4.dp),
                )
            }

            if (hasHandles) {
                Section("Трансляция") { StreamToggles(u, scope, ctx, rev) }
                Text("В трансляции идут только песни с пометкой «💳 Подписка Suno». Радио на сайте это не касается.",
                    color = Haze2, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                // stream is stored before the dialog opens. If it is null, the "obs" branch renders
                // nothing.
                Section("Своя трансляция") { StreamPills(scope, ctx, stream, dialog) }
                Section("Соцсети") { SocialLinksList(u, scope, ctx, rev, dialog) }
                Section("Донаты") { DonateLinksList(u, scope, ctx, rev, dialog) }
                Text("CloudTips (Т-Банк) принимает российские карты и СБП — для России лучший вариант. Ko-fi работает только через PayPal/Stripe: из России не оплатить, он для слушателей за рубежом. Подойдут и Boosty, ЮMoney, DonationAlerts. Деньги приходят вам напрямую.",
                    color = Haze2, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            // Both toggles receive rev, so a change can trigger a reload of the profile.
            Section("Движ") { OnlineToggle(u, scope, ctx, rev); ListeningToggle(u, scope, ctx, rev) }

            Column(Modifier.padding(top = 18.dp)) {
                Label("Звуки чата")
                ChatSoundRows()
            }
            // Shows the value loaded by loadSettingsData, or true before the load finishes.
            Section("Баттлы") { BattleMailToggle(battleMail.value, scope, ctx, rev) }
            Section("Обратная связь") { HelpChat() }
            Column(Modifier.padding(top = 18.dp)) { Label("Приложение"); VersionRow(ctx, scope) }

            // Signs out without asking for confirmation. The "logoutAll" modal is a separate,
            // confirmed action.
            Text("Выйти из аккаунта", color = Haze2, fontSize = 14.sp,
                modifier = Modifier.padding(top = 28.dp, bottom = 20.dp).clickable { scope.launch { logoutAndClear() } })
        }

        // Диалоги
        when (modal) {
            "logoutAll" -> AlertDialog(
                onDismissRequest = { modal = null },
                confirmButton = {
                    TextButton(onClick = { modal = null; scope.launch { logoutEverywhere() } }) { Text("Выйти со всех устройств", color = Accent) }
                },
                dismissButton = { TextButton(onClick = { modal = null }) { Text("Отмена", color = Haze) } },
                title = { Text("Выйти на всех устройствах?", color = Paper) },
                text = { Text("На телефоне, планшете и компьютере придётся войти заново.", color = Paper, fontSize = 14.sp) },
                containerColor = Ink1,
            )
            "authorName" -> NameDialog("Имя автора (2–40 символов)", u.optJSONObject("author_name")?.str("name") ?: "") { s ->
                modal = null
                // null from Отмена and blank input are ignored. The text is passed without
                // trimming.
                if (!s.isNullOrBlank()) scope.launch { saveAuthorName(s, ctx, rev) }
            }
            "donate" -> NameDialog("Ссылка на донат (pay.cloudtips.ru/p/…)", "") { s ->
                modal = null
                if (!s.isNullOrBlank()) {
                    // The server receives the whole list, so existing URLs are rebuilt from the
                    // loaded profile and the new one is appended. Example: stored [a, b] plus
                    // input " c " sends ["a", "b", "c"]. No duplicate check is made.
                    val arr = u.optJSONArray("donate")
                    val links = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it).str("url") }
                    settingsPut(scope, ctx, rev, "/api/me/donate", JSONObject().put("links", JSONArray(links + s.trim())), "Готово — кнопка на вашей странице и у песен")
                }
            }
            "social" -> NameDialog("Ссылка на группу или канал", "") { s ->
                modal = null
                if (!s.isNullOrBlank()) {
                    val arr = u.optJSONArray("socials")
                    // Same rebuild-and-append step as for donations, sent to the socials endpoint.
                    val links = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it).str("url") }
                    settingsPut(scope, ctx, rev, "/api/me/socials", JSONObject().put("links", JSONArray(links + s.trim())), "Ссылка добавлена")
                }
            }
            "obs" -> stream.value?.let { o ->
                AlertDialog(
                    onDismissRequest = { modal = null },
                    confirmButton = { TextButton(onClick = { modal = null }) { Text("Готово", color = Accent) } },
                    title = { Text("Ссылка для OBS", color = Paper) },
                    text = { SourceList(o, ctx) },
                    containerColor = Ink1,
                )
            }
            "nick" -> NameDialog("Ник (2–32 символа)", names.str("nick")) { s ->
                modal = null
                // Unlike the other dialogs, only null is rejected here, so empty input is sent as
                // nick "" with showNick true.
                if (s != null) settingsPut(scope, ctx, rev, "/api/me/name", JSONObject().put("nick", s.trim()).put("showNick", true), "Ник сохранён")
            }
            "email" -> NameDialog("Ещё адрес для входа", "") { s ->
                modal = null
                // The toast names the address as typed, only after submitEmailLogin returns.
                if (!s.isNullOrBlank()) runSettingsAction(scope, ctx, rev, "Письмо с подтверждением отправлено на $s") { submitEmailLogin(s) }
            }
            "visitDel" -> AlertDialog(
                onDismissRequest = { modal = null },
                confirmButton = {
                    TextButton(onClick = { modal = null; runSettingsAction(scope, ctx, rev, "Лишнее видео убрано") { Api.call("/api/me/avatar-video", "DELETE") } }) { Text("Удалить", color = Accent) }
                },
                dismissButton = { TextButton(onClick = { modal = null }) { Text("Отмена", color = Haze) } },
                title = { Text("Удалить видеовизитку?", color = Paper) },
                text = { Text("Кружок у аватара в чате пропадёт.", color = Paper, fontSize = 14.sp) },
                containerColor = Ink1,
            )
            else -> {}
        }
    }
}

/**
 * Small uppercase caption for blocks drawn without Section.
 */
@Composable
private fun Label(text: String) =
    Text(text.uppercase(), color = Haze2, fontSize = 11.sp, fontFamily = Mono, letterSpacing = 2.sp)

/**
 * Rounded chip that works as a button. The danger flag takes priority over on for the border
 * colour and also turns the text pink. on alone tints the background and border with Accent.
 */
@Composable
fun Pill(text: String, on: Boolean, danger: Boolean = false, onClick: () -> Unit) {
    Text(
        text, fontSize = 14.sp, maxLines = 1,
        color = if (danger) Color(0xFFFF8FA9) else Paper,
        modifier = Modifier
            .clip(CircleShape).background(if (on) Accent.copy(alpha = .18f) else Ink1)
            .border(1.dp, if (danger) Color(0xFFFF8FA9).copy(alpha = .5f) else if (on) Accent.copy(alpha = .6f) else Color.White.copy(alpha = .14f), CircleShape)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
    )
}

/**
 * Stateless switch row: the caller owns on and must update it in onChange. Tapping the row sends
 * !on, and tapping the Switch sends the Switch's own new value.
 */
@Composable
fun Toggle(text: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        modifier = Modifier.clip(CircleShape).background(Ink1).border(1.dp, Color.White.copy(alpha = .14f), CircleShape)
            .clickable { onChange(!on) }.padding(start = 14.dp, end = 6.dp),
    ) {
        Text(text, color = Paper, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(6.dp))
        Switch(checked = on, onCheckedChange = onChange, colors = SwitchDefaults.colors(
            checkedTrackColor = Accent, checkedThumbColor = Color.White, uncheckedTrackColor = Ink2,
            uncheckedBorderColor = Haze2))
    }
}

/** Обратная связь — экран предложений автору портала. */
@Composable
private fun HelpChat() = Pill("Предложить улучшение портала →", false) { Nav.open(Screen.Feedback) }

/**
 * One line of text in a dialog: «Готово» gives the text as typed, «Отмена» or a tap outside gives
 * null.
 */
@Composable
fun NameDialog(title: String, initial: String, onDone: (String?) -> Unit) {
    // remember has no key, so the field starts at initial when the dialog enters composition and
    // later changes to initial do not reset it. The Готово button passes v untrimmed; callers trim
    // it when needed.
    var v by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = { onDone(null) },
        confirmButton = { TextButton(onClick = { onDone(v) }) { Text("Готово", color = Accent) } },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text(Strings.cancel, color = Haze) } },
        title = { Text(title, color = Paper, fontSize = 16.sp) },
        text = {
            OutlinedTextField(
                value = v, onValueChange = { v = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Paper, unfocusedTextColor = Paper,
                    focusedBorderColor = Accent, unfocusedBorderColor = Ink2, cursorColor = Accent,
                ),
            )
        },
        containerColor = Ink1,
    )
}
