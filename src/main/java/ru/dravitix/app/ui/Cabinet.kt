package ru.dravitix.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk
import kotlinx.coroutines.launch
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Author

@Composable
fun CabinetScreen() {
    // Re-fetches the session each time this screen enters composition; until that resolves, known
    // stays false and a spinner is shown.
    val me by Session.me.collectAsState()
    val known by Session.known.collectAsState()
    LaunchedEffect(Unit) { Session.refresh() }
    when {
        me != null -> CabSwitch()
        !known -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = accent)
        }
        else -> LoginScreen()
    }
}

@Composable
fun LoginScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Remembered so the SDK and its contract stay the same across recompositions, which keeps the
    // registered launcher stable.
    val sdk = remember { YandexAuthSdk.create(YandexAuthOptions(context.applicationContext)) }
    val launcher = rememberLauncherForActivityResult(sdk.contract) { result ->
        when (result) {
            is YandexAuthResult.Success -> scope.launch {
                loading = true; error = null
                runCatching { Session.yandex(result.token.value) }
                    .onSuccess { loading = false }
                    .onFailure { loading = false; error = "Сайт не принял токен: ${it.message ?: "ошибка"}" }
            }
            is YandexAuthResult.Failure -> error = "Яндекс не пустил: ${result.exception.message ?: "ошибка"}"
            // Cancelling leaves the screen as it was; the error was already cleared when the
            // button was pressed.
            YandexAuthResult.Cancelled -> Unit
        }
    }

    var email by remember { mutableStateOf("") }
    var sentTo by remember { mutableStateOf<String?>(null) }
    // The address is trimmed before sending, and the same trimmed value is kept in sentTo for the
    // confirmation text.
    fun send() = scope.launch {
        loading = true; error = null
        runCatching { Session.emailStart(email.trim()) }
            .onSuccess { sentTo = email.trim(); loading = false }
            .onFailure { loading = false; error = it.message ?: "ошибка" }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("DRAVITIX", color = paper, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(10.dp))
        Text(
            "Войдите — и голоса, «Мне нравится», плейлисты и эфирный чат будут с вами. Аккаунт тот же, что на сайте.",
            color = haze, fontSize = 15.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
        Button(
            onClick = {
                error = null
                launcher.launch(YandexAuthLoginOptions())
            },
            enabled = !loading,
            shape = RoundedCornerShape(27.dp),
            modifier = Modifier.fillMaxWidth().height(54.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
        ) {
            Box(Modifier.size(26.dp).clip(CircleShape).background(Color(0xFFFFC40A)), contentAlignment = Alignment.Center) {
                Text("Я", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.width(8.dp))
            Text("Войти через Яндекс", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(26.dp))
        Text("или по почте — без пароля", color = haze2, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        // Copied to a local so the null check smart-casts; a delegated var cannot be smart-cast.
        val sent = sentTo
        if (sent == null) {
            OutlinedTextField(
                value = email, onValueChange = { email = it.trim() },
                placeholder = { Text("email", color = haze2) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (email.contains("@")) send() }),
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = paper, unfocusedTextColor = paper,
                    focusedBorderColor = accent, unfocusedBorderColor = ink2, cursorColor = accent
                )
            )
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = { send() },
                enabled = email.contains("@") && !loading,
                shape = RoundedCornerShape(25.dp),
                modifier = Modifier.fillMaxWidth().height(50.dp)
            ) { Text("Прислать ссылку", color = paper, fontWeight = FontWeight.SemiBold) }
        } else {
            Text(
                "Письмо ушло на $sent.\nОткройте его на этом телефоне и нажмите ссылку — вернётесь сюда уже вошедшим. Ссылка живёт 30 минут.",
                color = paper, fontSize = 15.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Другой адрес",
                color = accent, fontSize = 14.sp,
                modifier = Modifier.clickableNoRipple { sentTo = null }
            )
        }
        if (loading) { Spacer(Modifier.height(18.dp)); CircularProgressIndicator(color = accent) }
        error?.let { Spacer(Modifier.height(16.dp)); Text(it, color = accent, fontSize = 14.sp, textAlign = TextAlign.Center) }
    }
}

@Composable
private fun ProfileScreen() {
    val meState by Session.me.collectAsState()
    val scope = rememberCoroutineScope()
    // Returns before drawing anything while signed out, so the code below can use a non-null user.
    val me = meState ?: return
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(ink2),
                contentAlignment = Alignment.Center
            ) {
                if (me.avatar != null) {
                    AsyncImage(model = me.avatar, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                } else {
                    // With an empty name, take(1) yields an empty string and the circle stays
                    // blank.
                    Text(me.name.take(1).uppercase(), color = paper, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.size(14.dp))
            Column {
                Text(me.name, color = paper, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (me.email.isNotBlank()) Text(me.email, color = haze2, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
        Spacer(Modifier.height(28.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Text(
                "Выйти",
                color = haze2,
                fontSize = 14.sp,
                modifier = Modifier.clickableNoRipple { scope.launch { signOut() } }
            )
        }
    }
}

// Свой кабинет: вкладки «Автор» и «Меломан» появляются, только если у аккаунта есть авторские профили.
// Выбранная вкладка хранится в Cabinet.view.
@Composable
private fun CabSwitch() {
    val profiles by Author.profiles.collectAsState()
    val view by Cabinet.view.collectAsState()
    val me by Session.me.collectAsState()
    // Keyed on the user id, so profiles reload when the account changes; a failed load is
    // swallowed and the previous profiles stay.
    LaunchedEffect(me?.id) {
        runCatching { Author.loadProfiles() }
    }
    // False both while profiles are not yet loaded (null) and when the list is empty.
    val hasAuthor = profiles?.isNotEmpty() == true
    var help by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (hasAuthor) {
                    Chip("Автор", view == "author") { Cabinet.view.value = "author" }
                    // Any view other than "author" counts as the listener tab.
                    Chip("Меломан", view != "author") { Cabinet.view.value = "listener" }
                }
                Chip("⚙", false) { Nav.open(Screen.Settings) }
            }
            ToTopButton()
            IconButton(onClick = { help = true }) {
                Icon(Icons.Default.Search, null, tint = haze2, modifier = Modifier.size(18.dp))
            }
            BellButton()
        }
        if (hasAuthor) {
            // Page 0 is the author tab and page 1 the listener tab; this mapping must match the
            // two effects below and the pager content.
            val initial = if (view == "author") 0 else 1
            val pager = rememberPagerState(initialPage = initial, pageCount = { 2 })
            // Пейджер догоняет вкладку, выбранную чипами
            LaunchedEffect(view) {
                val target = if (view == "author") 0 else 1
                // Skips the animation when the pager is already on the target page, such as after
                // a swipe that itself set the view.
                if (pager.currentPage != target) pager.animateScrollToPage(target)
            }
            LaunchedEffect(pager) {
                // Writes the tab back only once a swipe settles, so the chips follow the pager;
                // the value written matches what the effect above targeted, so the two do not
                // ping-pong.
                snapshotFlow { pager.settledPage }.collect { Cabinet.view.value = if (it == 0) "author" else "listener" }
            }
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize(), key = { it }) { page ->
                if (page == 0) AuthorScreen() else ListenerScreen()
            }
        } else {
            // Passes true only when profiles have loaded and are empty; null while loading gives
            // false.
            MeloScreen(profiles?.isEmpty() == true)
        }
    }
    // Help is in author mode only when the author tab is both available and selected.
    if (help) CabinetHelp(hasAuthor && view == "author") { help = false }
}
