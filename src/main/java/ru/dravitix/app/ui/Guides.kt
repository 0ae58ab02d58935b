/*
 * Shows a list of guides and a single-guide reader, both built from JSON returned by Api.call.
 * GuidesScreen loads the list once, groups entries under audience headers, and renders each entry
 * through GuidesScreenItemContent. GuideScreen loads one guide by slug and turns its "blocks"
 * array into a LazyColumn, with GuideBlock choosing a layout from each block's "t" field. Inline
 * markup for lead, list, paragraph and table text comes from guideText, whose links go to the
 * openUrl callback that GuideScreen supplies. Until a response arrives a spinner is shown, and
 * after a failure the exception message replaces it.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str

/** Открыть внешнюю ссылку через ACTION_VIEW. */
internal fun openGuideUrl(ctx: Context, url: String): Result<Unit> = runCatching {
    // Any failure from startActivity, for example when no activity can handle the URI, is captured
    // in the returned Result rather than thrown, and the caller here ignores it.
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/* ===================== Список гайдов ===================== */

@Composable
fun GuidesScreen() {
    val ctx = LocalContext.current
    // Null means the list has not loaded yet; GuidesLoading is shown until it becomes non-null.
    val items = remember { mutableStateOf<List<JSONObject>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }

    // The Unit key runs the request once per time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        runCatching { Api.call("/api/guides") }
            .onSuccess { r ->
                val arr = r.optJSONArray("items")
                // The non-null assertion cannot fire on a null array, because the range is then 0
                // until 0 and the map body never runs; a missing "items" therefore yields an empty
                // list.
                items.value = ((0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) })
            }
            .onFailure { err.value = it.message }
    }

    val list = items.value
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = rememberToTopList(),
        contentPadding = PaddingValues(bottom = 20.dp),
    ) {
        // This fixed item comes before the list in every state, both while loading and after
        // loading.
        item(content = ComposableSingletonsGuides.lambda643840042)
        if (list == null) {
            item { GuidesLoading(err) }
        } else {
            // Группируем по аудитории: при смене «who» выводится заголовок группы.
            var who = ""
            for (g in list) {
                // A header is emitted each time "who" differs from the previous entry, so grouping
                // follows the order the server sends. An entry whose "who" equals the initial
                // empty string gets no header.
                if (str(g, "who") != who) {
                    who = str(g, "who")
                    // the header keeps its own audience: the loop's var would give every header the last one
                    who.let { w -> item(key = "w$w") { WhoHeader(w) } }
                }
                // The slug is the item key, so each slug must be unique within the list for
                // LazyColumn keys.
                item(key = str(g, "slug")) { with(GuidesScreenItemContent(g, ctx)) { Content() } }
            }
        }
    }
}

/* ===================== Рендер гайда ===================== */

@Composable
fun GuideScreen(slug: String, title: String) {
    val ctx = LocalContext.current
    // Keyed on slug, so navigating to another guide resets both the loaded guide and the error
    // instead of showing stale data.
    val guide = remember(slug) { mutableStateOf<JSONObject?>(null) }
    val err = remember(slug) { mutableStateOf<String?>(null) }
    LaunchedEffect(slug) {
        runCatching { Api.call("/api/guides/$slug") }.onSuccess { guide.value = it }.onFailure { err.value = it.message }
    }
    // Remembered per context, so GuideBlock and guideText receive the same lambda instance across
    // recompositions.
    val openUrl: (String) -> Unit = remember(ctx) { { u -> Nav.openUrl(ctx, u) } }

    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar("Гайд") {
            Text(
                "на сайте ↗",
                color = haze,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable { openGuideUrl(ctx, "https://site.example/guide/$slug") }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        val g = guide.value
        if (g == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // After a failed request the guide stays null, so the error text replaces the
                // spinner permanently for this slug.
                if (err.value != null) Text(err.value ?: "", color = haze) else CircularProgressIndicator(color = accent)
            }
        } else {
            val blocks = g.optJSONArray("blocks")
            val items = (0 until (blocks?.length() ?: 0)).map { blocks!!.getJSONObject(it) }
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 30.dp),
            ) {
                item { GuideHeader(g, title) }
                items(items) { b -> GuideBlock(b, openUrl) }
                // The trailing item is added only when the guide's "cta" flag is true; optBoolean
                // treats a missing flag as false.
                if (g.optBoolean("cta")) item(content = ComposableSingletonsGuides.lambda1630036642)
            }
        }
    }
}

/* ===================== Универсальный рендер блоков ===================== */

/** Размеченный текст {x,s}: фрагменты-ссылки кликабельны, курсив/жирный/код. */
private fun guideText(x: String, s: JSONArray?, openUrl: (String) -> Unit): AnnotatedString {
    // Each entry of s is a triple [start, end, type] over x with end exclusive. For x = "Hello
    // world" and s = [[0,5,"b"],[6,11,"ref"]], "Hello" becomes bold and "world" a link whose
    // target is "ref". Any non-blank type other than b, i or c is treated as a URL.
    return buildAnnotatedString {
        append(x)
        for (i in 0 until (s?.length() ?: 0)) {
            // Entries that are not arrays are skipped instead of failing the whole text.
            val p = s?.optJSONArray(i) ?: continue
            val start = p.optInt(0, -1)
            val end = p.optInt(1, -1)
            val tp = p.optString(2)
            // Out-of-range spans are dropped: for x of length 5, [2,9,"b"] is skipped because 9 >
            // 5, and [3,3,"i"] is skipped because it is empty.
            if (start < 0 || end <= start || end > x.length) continue
            when (tp) {
                "b" -> addStyle(SpanStyle(fontWeight = FontWeight.Bold, color = paper), start, end)
                "i" -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end)
                "c" -> addStyle(SpanStyle(fontFamily = mono, background = ink2), start, end)
                else -> if (tp.isNotBlank()) {
                    val url = tp
                    addLink(
                        LinkAnnotation.Url(
                            url,
                            styles = TextLinkStyles(SpanStyle(color = accent, textDecoration = TextDecoration.Underline)),
                        ) { openUrl(url) },
                        start,
                        end,
                    )
                }
            }
        }
    }
}

/**
 * Chooses a layout from the block's "t" field; unknown or missing types fall through to a plain
 * paragraph. The box flag gives any block a dark background with inner padding. The per-type
 * padding is chained after that background, so the extra spacing lands inside the box. h2, h3 and
 * upd show x as plain text and ignore the s markup.
 */
@Composable
private fun GuideBlock(b: JSONObject, openUrl: (String) -> Unit) {
    val t = str(b, "t")
    val quote = b.optBoolean("box")
    val mod = Modifier.fillMaxWidth().let { if (quote) it.background(ink2).padding(horizontal = 14.dp, vertical = 6.dp) else it }
    val x = str(b, "x")
    val s = b.optJSONArray("s")
    when (t) {
        "h2" -> Text(x, color = paper, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp, modifier = mod.padding(top = 20.dp, bottom = 6.dp))
        "h3" -> Text(x, color = paper, fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp, modifier = mod.padding(top = 12.dp, bottom = 4.dp))
        "lead" -> Text(guideText(x, s, openUrl), color = paper, fontSize = 17.sp, lineHeight = 25.sp, modifier = mod.padding(bottom = 6.dp))
        "upd" -> Text(x, color = haze2, fontSize = 12.sp, fontFamily = mono, lineHeight = 17.sp, modifier = mod.padding(bottom = 8.dp))
        "li" -> {
            // An "n" above zero shows a numbered marker such as "3."; zero or missing shows a
            // bullet.
            val n = b.optInt("n", 0)
            Row(mod.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                Text(if (n > 0) "$n." else "•", color = accent, fontSize = 15.sp, lineHeight = 22.sp, modifier = Modifier.width(24.dp))
                Text(guideText(x, s, openUrl), color = haze, fontSize = 15.sp, lineHeight = 22.sp, modifier = Modifier.weight(1f))
            }
        }
        "buttons" -> {
            val btns = b.optJSONArray("btn")
            // The buttons scroll sideways rather than wrapping, so any number of them fits on one
            // line.
            Row(mod.padding(vertical = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (i in 0 until (btns?.length() ?: 0)) {
                    val bt = btns!!.getJSONObject(i)
                    val main = bt.optBoolean("main")
                    val lbl = str(bt, "x")
                    Text(
                        lbl,
                        color = if (main) Color.White else paper,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (main) accent else ink1)
                            .border(1.dp, if (main) accent else haze2.copy(alpha = 0.4f), RoundedCornerShape(50))
                            .clickable { openUrl(str(bt, "href")) }
                            .padding(horizontal = 16.dp, vertical = 9.dp),
                    )
                }
            }
        }
        "table" -> GuideTable(b.optJSONArray("rows"), openUrl, mod)
        else -> Text(guideText(x, s, openUrl), color = haze, fontSize = 15.sp, lineHeight = 22.sp, modifier = mod.padding(vertical = 5.dp))
    }
}

/** Строки таблицы как карточки «метка: значение»; метки берутся из строки-заголовка. */
@Composable
private fun GuideTable(rows: JSONArray?, openUrl: (String) -> Unit, modifier: Modifier) {
    // Each row is an array of cell objects; a missing rows array gives no cards at all.
    val all = (0 until (rows?.length() ?: 0)).map { rows!!.getJSONArray(it) }
    // The first row counts as a header only if every cell has h = true. An empty first row also
    // passes, because all() over an empty range is true; it is then dropped and supplies no
    // labels.
    val hasHeader = all.firstOrNull()?.let { r -> (0 until r.length()).all { r.getJSONObject(it).optBoolean("h") } } == true
    val head = if (hasHeader) all.first() else null
    val body = if (hasHeader) all.drop(1) else all
    val heads = head?.let { h -> (0 until h.length()).map { str(h.getJSONObject(it), "x") } }
    Column(modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (row in body) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ink1).padding(12.dp),
            ) {
                // For header [Name, Price] and row [A, 10], the card shows "A" as its title and
                // then "Price: 10"; the header's first label is never used.
                for (ci in 0 until row.length()) {
                    val c = row.getJSONObject(ci)
                    val cx = str(c, "x")
                    val cs = c.optJSONArray("s")
                    if (ci == 0) {
                        // первая ячейка — без метки
                        Text(guideText(cx, cs, openUrl), color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                    } else {
                        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                            // Cells beyond the header's width, or tables without a header, get no
                            // label and show only their value.
                            val label = heads?.getOrNull(ci).orEmpty()
                            if (label.isNotBlank()) {
                                // Long labels are capped at 140dp so the value keeps most of the
                                // row width.
                                Text("$label: ", color = haze2, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.widthIn(max = 140.dp))
                            }
                            Text(guideText(cx, cs, openUrl), color = haze, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/** Пока список не пришёл: крутилка, после ошибки — её текст. */
@Composable
private fun GuidesLoading(err: MutableState<String?>) {
    Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
        // Reads the shared error state, so a failure set by GuidesScreen's effect swaps the
        // spinner for its message.
        if (err.value != null) Text(err.value ?: "", color = haze) else CircularProgressIndicator(color = accent)
    }
}

/** Заголовок группы гайдов: для кого они. */
@Composable
private fun WhoHeader(who: String) {
    // Shown uppercase above each audience group in the list.
    Text(who.uppercase(), color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = mono,
        modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 4.dp))
}

/** Шапка гайда: для кого он и название (из списка, иначе из самого гайда — для диплинка). */
@Composable
private fun GuideHeader(g: JSONObject, title: String) {
    Column(Modifier.padding(top = 14.dp, bottom = 6.dp)) {
        val who = str(g, "who")
        if (who.isNotBlank()) Text(who.uppercase(), color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
        // The title passed in from the list takes priority; when it is blank, as when the guide is
        // opened directly by slug, the guide's own "title" is shown instead.
        Text(title.ifBlank { str(g, "title") }, color = paper, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp,
            modifier = Modifier.padding(top = 4.dp))
    }
}
