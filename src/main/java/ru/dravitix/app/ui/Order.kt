/*
 * Builds a form for requesting a song from an author and a news feed grouped by day, both drawn
 * with Compose. The order form keeps all of its input in local state, checks the description
 * length, and posts a composed text message through `authed` when a session exists. After a
 * successful post, the form is replaced by a confirmation. The feed loads once, turns each item's
 * `links` ranges into clickable spans with `newsText`, and can scroll to a focused item. Its top
 * card reaches the order form through `Nav.to("commish")`, which opens `Screen.Order` with uid −1.
 */
package ru.dravitix.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str

/**
 * The six order kinds offered as chips; the first is the initial selection. The selected kind
 * supplies the field labels and placeholders, and a value that is copied into the occasion field
 * when the chip changes. The identifier "ready" also triggers the link prefill.
 */
private val KINDS = listOf(
    Kind("gift", "Поздравление", "", "Юбилей, 60 лет", "Для кого песня",
        "Для отца, Сергей", "О человеке и о песне",
        "Кто он, чем занимается, за что его любят, какие в семье шутки и словечки, что должно прозвучать обязательно. Настроение: тёплое, смешное, торжественное.",
    ),
    Kind("event", "Мероприятие", "Трек для мероприятия", "Открытие ресторана, корпоратив",
        "Что за событие", "Юбилей компании, 300 гостей", "О событии и о песне",
        "Что за событие и для кого, в какой момент прозвучит песня (выход, финал, фон), сколько длится, настроение, слова или названия, которые должны прозвучать.",
    ),
    Kind("film", "Фильм или ролик", "Музыка для фильма или ролика",
        "Короткометражный фильм, реклама", "Что за проект", "Фильм 15 минут, финальные титры",
        "О проекте и о музыке", "О чём фильм или ролик, в какой сцене звучит музыка, нужная длина, со словами или без, настроение. Где будет показ.",
    ),
    Kind("venue", "Фон в заведении", "Фоновая музыка для заведения", "Фон в ресторане",
        "Что за заведение", "Ресторан грузинской кухни, Казань", "О заведении и о музыке",
        "Что за место и кто в нём бывает, какой жанр и темп, со словами или без, сколько треков нужно и как долго они будут звучать в зале.",
    ),
    Kind("artist", "Для исполнения артистом", "Песня для исполнения артистом",
        "Песня в репертуар", "Кто будет исполнять",
        "Я, женский вокал, поп", "О вас и о песне",
        "Кто вы как артист, голос и диапазон, язык и жанр, о чём должна быть песня, где будете её исполнять и выпускать.",
    ),
    Kind("ready", "Права на готовую песню",
        "Права на готовую песню", "Использование песни",
        "Какая песня", "Ссылка на песню на TUNEBOX",
        "Как вы хотите использовать песню",
        "Какую песню вы выбрали, где и как долго она будет звучать, нужен ли эксклюзив — чтобы автор больше никому её не отдавал.",
    ),
)

/**
 * uid −1 marks an order to the portal itself and changes the request source to "commission-gift";
 * a non-null trackId adds the track to the request url and enables the prefill for "ready".
 */
@Composable
fun OrderScreen(uid: Int, name: String, trackId: Int?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null `me` changes the button label, keeps it coloured, and sends a tap to the login tab
    // instead of submitting.
    val me by Session.me.collectAsState()
    var kind by remember { mutableStateOf(KINDS[0]) }
    var occ by remember { mutableStateOf("") }
    var who by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var agree by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Once set, this switches the screen to the confirmation, and nothing here resets it, so the
    // form stays hidden afterwards.
    var done by remember { mutableStateOf<String?>(null) }

    // The button stays clickable even when `canSend` is false, so this method repeats both checks.
    // `busy` drops taps during a request, and the description must have at least 20 characters
    // after trimming, so "   short   " counts as 5.
    fun submit() {
        if (busy) return
        if (about.trim().length < 20) {
            Toast.makeText(ctx, "Расскажите подробнее — автору не с чем работать", Toast.LENGTH_SHORT).show(); return
        }
        // Setting `busy` before launching means a second tap during the network call returns at
        // the first check instead of sending a duplicate.
        busy = true
        scope.launch {
            // The fields are joined into one plain-text message. A blank contact is left out, and
            // occasion and recipient share a line, so "Юбилей" and "Для отца" become "Юбилей · Для
            // отца".
            val msg = "Поздравление к дате: " + date + "\n" +
                "Бюджет: " + price + "\n\n" + about +
                (if (contact.isNotBlank()) "\n\nСвязь: " + contact else "") +
                "\n\n" + occ + " · " + who +
                "\nНе против показать на сайте: " + (if (agree) "да" else "нет")
            runCatching {
                // The request is sent only with a session. A failure is reported and keeps the
                // form, so the user can retry.
                if (me != null) authed("/api/feedback", JSONObject()
                    .put("message", msg)
                    .put("source", if (uid == -1) "commission-gift" else "commission")
                    .put("url", if (trackId != null) "order:${name}:t${trackId}" else "order:${name}"))
            }.onSuccess { done = "Запрос ушёл автору. Ответит на вашу почту." }
                .onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
            // This runs after both the success and the failure branch, so the button becomes
            // usable again whatever the outcome.
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar("Заказать песню")
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(
                "АВТОРУ · ${name.uppercase()}",
                color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
            )
            if (done != null) {
                Text("Запрос отправлен", color = paper, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 10.dp))
                Text(done!!, color = haze, fontSize = 15.sp, lineHeight = 22.sp, modifier = Modifier.padding(top = 8.dp))
                // Returning from the Column lambda skips every field below, leaving only the
                // heading and the confirmation text.
                return@Column
            }
            Text("Что рассказать автору", color = paper, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 6.dp))

            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 12.dp)) {
                KINDS.forEach { k ->
                    // сохраняем уже набранное: чужой повод не подставляем поверх своего
                    Chip(k.name, kind == k) {
                        // The occasion is replaced only while it is empty or still equals the
                        // previous kind's preset. Switching from gift to event turns "Юбилей, 60
                        // лет" into "Открытие ресторана, корпоратив", but typed text such as
                        // "Свадьба" survives.
                        if (occ.isBlank() || occ == kind.occ) occ = k.occ
                        kind = k
                        // This prefill happens only for "ready", only when opened from a track,
                        // and only if the user has not typed a recipient yet. It builds the track
                        // link from trackId.
                        if (k.k == "ready" && trackId != null && who.isBlank())
                            who = "https://tunebox.example/t/$trackId"
                    }
                }
            }

            // The last argument is the length cap that `Field` enforces. The description alone
            // allows 4000 characters and six lines.
            Field("Повод", occ, kind.occPh, 120) { occ = it }
            Field(kind.whoL, who, kind.whoPh, 120) { who = it }
            Field("К какой дате", date, "до 20 октября", 80) { date = it }
            Field("Сколько готовы заплатить", price, "3000 ₽ или «обсудим»", 80) { price = it }
            Field(kind.aboutL + " — самое важное", about, kind.aboutPh, 4000, 6) { about = it }
            // The counter shows the raw length, while the 20-character threshold uses the trimmed
            // text, so surrounding spaces count here but not for sending.
            Text("${about.length} / 4000 · от 20 символов. Имена и детали — то, из чего получается непохожая песня.",
                color = haze2, fontSize = 12.sp)

            Field("Ещё способ связи — по желанию", contact, "@телеграм или телефон", 200) { contact = it }
            Text("Почта из вашего аккаунта уйдёт автору в любом случае — это обратный адрес.",
                color = haze2, fontSize = 12.sp)

            Row(
                Modifier.padding(top = 12.dp).clickable { agree = !agree },
                verticalAlignment = Alignment.Top,
            ) {
                Checkbox(agree, onCheckedChange = { agree = it },
                    colors = CheckboxDefaults.colors(checkedColor = accent, uncheckedColor = haze2))
                Column(Modifier.padding(top = 10.dp)) {
                    Text("Не против, чтобы готовая песня появилась в общем каталоге TUNEBOX",
                        color = paper, fontSize = 14.sp)
                    Text("Тогда её услышат другие: каталог, радио, чарт. Без галочки автору придёт подсказка оставить песню доступной только по ссылке.",
                        color = haze2, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }

            // This value only picks the button colour. Logged-out users still see the accent
            // colour because their tap leads to sign-in rather than sending.
            val canSend = about.trim().length >= 20 && !busy
            Text(
                when { busy -> "Отправляю…"; me == null -> "Войдите, чтобы отправить"; else -> "Отправить запрос" },
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 18.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(26.dp))
                    .background(if (canSend || me == null) accent else ink2)
                    .clickable {
                        // Logged out, the navigation stack is cleared before tab 4 is selected;
                        // logged in, the tap goes to `submit`, which runs its own checks.
                        if (me == null) { Nav.clear(); currentTab.value = 4 } else submit()
                    }.padding(vertical = 14.dp),
            )
            Text(
                "Портал передаёт ваш запрос автору письмом. Договариваетесь и платите вы напрямую — TUNEBOX в сделке не участвует.",
                color = haze2, fontSize = 12.sp, lineHeight = 17.sp,
                modifier = Modifier.padding(top = 12.dp, bottom = 24.dp),
            )
        }
    }
}

/**
 * An edit that would exceed `max` is rejected whole rather than truncated, so a paste that
 * overflows leaves the old value. `lines` above 1 turns off single-line mode and sets a minimum
 * height of 140dp.
 */
@Composable
private fun Field(label: String, value: String, ph: String, max: Int,
                  lines: Int = 1, on: (String) -> Unit) {
    Text(label, color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
    OutlinedTextField(
        value = value, onValueChange = { if (it.length <= max) on(it) },
        placeholder = { Text(ph, color = haze2, fontSize = 14.sp) },
        singleLine = lines == 1,
        modifier = Modifier.fillMaxWidth()
            .then(if (lines > 1) Modifier.heightIn(min = 140.dp) else Modifier),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = paper, unfocusedTextColor = paper,
            focusedContainerColor = ink1, unfocusedContainerColor = ink1,
            cursorColor = accent, focusedBorderColor = accent, unfocusedBorderColor = ink2,
        ),
    )
}

/** Текст новости со ссылками из поля links: [начало, конец, url]. */
internal fun newsText(t: String, n: JSONObject, onLink: (String) -> Unit): AnnotatedString {
    // Links are applied in array order and must not overlap. Text between links is appended plain,
    // and `pos` marks how far `t` has been copied.
    val b = AnnotatedString.Builder()
    val ls = n.optJSONArray("links")
    var pos = 0
    val len = ls?.length() ?: 0
    for (i in 0 until len) {
        val k = ls!!.optJSONArray(i)
        if (k != null) {
            // Missing bounds default to −1, which fails the check below. For `t` of length 10 and
            // links [2,5,u] then [4,8,v], the second is dropped because 4 is before `pos` 5.
            val a = k.optInt(0, -1); val z = k.optInt(1, -1); val u = k.optString(2)
            // тихо пропускаем битые ссылки, не уронив строку
            if (a >= pos && z > a && z <= t.length && !u.isBlank()) {
                b.append(t.substring(pos, a))
                // The listener passed here handles the click, so opening goes through `onLink`
                // instead of the default URL handling.
                val access = LinkAnnotation.Url(u,
                    TextLinkStyles(SpanStyle(
                        color = accent, textDecoration = TextDecoration.Underline))) {
                        onLink(u) }
                b.withLink(access) { append(t.substring(a, z)) }
                pos = z
            }
        }
    }
    // Whatever follows the last accepted link, or the whole text when there are none, is appended
    // unstyled.
    b.append(t.substring(pos))
    return b.toAnnotatedString()
}

/** Что сделано: лента новостей, разбитая по дням. */
@Composable
fun ChangesScreen(focus: String? = null) {
    // A null list means loading or failed; `err` tells the two apart.
    val items = remember { mutableStateOf<List<JSONObject>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the request runs once when the screen enters composition and asks for up to
    // 500 items.
    LaunchedEffect(Unit) {
        runCatching { Api.call("/api/news?limit=500") }
            .onSuccess { j ->
                val a = j.optJSONArray("items")
                items.value = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
            }
            .onFailure { err.value = it.message }
    }
    val ctx = LocalContext.current
    val listState = rememberLazyListState()
    val feed = items.value
    // прокрутка к новости из ссылки: позиция считается с учётом верхней карточки и заголовков дней
    LaunchedEffect(feed, focus) {
        if (feed == null || focus == null) return@LaunchedEffect
        var i = 1; var last = ""
        for (n in feed) {
            if (str(n, "day") != last) { last = str(n, "day"); i++ }
            if (str(n, "id") == focus) break
            i++
        }
        // The coerce keeps the target index from going below 0.
        listState.scrollToItem((i - 1).coerceAtLeast(0))
    }
    // A single opener is shared by every card's links and takes the Android context.
    val openLink: (String) -> Unit = { u -> Nav.openUrl(ctx, u) }
    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar("Что сделано")
        // On error, `feed` stays null, so the same box shows the message instead of the spinner.
        if (feed == null)
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                if (err.value != null) Text(err.value ?: "", color = haze) else CircularProgressIndicator(color = accent)
            }
        else LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 24.dp)) {
            // заказ песни — на самом верху ленты
            item { OrderCard(onMake = { Nav.to("commish") }) }
            // A header is inserted only when the day differs from the previous entry. Items of one
            // day must therefore be adjacent to share a header, and header keys carry a "d" prefix
            // so they differ from item ids.
            var lastDay = ""
            feed.forEach { n ->
                val day = str(n, "day")
                if (day != lastDay) {
                    lastDay = day
                    val human = str(n, "date")
                    // The returned content is invoked with this item scope.
                    item(key = "d$day") { ChangesLabelItem(human)(this) }
                }
                // An empty string stands in for a null focus, so the card always receives a string
                // to compare against its id.
                item(key = str(n, "id")) { ChangesCardItem(n, focus ?: "", openLink)(this) }
            }
        }
    }
}

/** POST от вошедшего; ошибка сайта (и «Сначала войдите» без входа) приходит исключением. */
private suspend fun authed(path: String, body: JSONObject): JSONObject = Api.call(path, "POST", Api.json(body), auth = true)

/** Разделы сайта по имени: «commish» — заказ песни порталу (uid −1, «commission-gift»). */
private fun Nav.to(page: String) { if (page == "commish") open(Screen.Order(-1, "DRAVITIX", null)) }

/** Верх ленты «Что сделано»: о чём она, «Предложить улучшение» и заказ песни. */
@Composable
private fun OrderCard(onMake: () -> Unit) = Column(Modifier.padding(16.dp)) {
    Text("Портал меняется почти каждый день, и многое в нём сделано по просьбам слушателей и авторов. Здесь — что появилось и когда, от свежего к старому.", color = haze, fontSize = 14.sp, lineHeight = 21.sp)
    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Opens the feedback screen directly; the order button instead goes through `onMake`.
        Text("\uD83D\uDCA1 Предложить улучшение", Modifier.clip(RoundedCornerShape(26.dp)).background(accent)
            .clickable { Nav.open(Screen.Feedback) }.padding(horizontal = 14.dp, vertical = 11.dp),
            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // In `ChangesScreen`, `onMake` is `Nav.to("commish")`, which opens the order form with uid
        // −1.
        Text("🎁 Песня на заказ", Modifier.clip(RoundedCornerShape(26.dp)).background(ink2)
            .clickable(onClick = onMake).padding(horizontal = 14.dp, vertical = 11.dp),
            color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
