// The site's stand-in (stubs/site): the guides (Гайды).
package site

import org.json.JSONArray
import org.json.JSONObject

/**
 * A guide kept in memory. Its blocks are written in a small markup that is turned into the site's
 * block JSON: a block is `t: text`; in text `**bold**`, `_italic_`, `` `code` `` and `[label](url)` become
 * spans [start, end, type] (type "b", "i", "c" or the link's URL); a table row is `table: a | b | c`
 * (the first row marked `!` is the header); buttons are `buttons: label -> url; *main label -> url`.
 */
private class Guide(val slug: String, val who: String, val title: String, val desc: String, val web: Boolean = false,
                    val cta: Boolean = false, val upd: String = "", val src: List<String> = emptyList())

private val guides = listOf(
    Guide("kak-slushat", "Слушателям", "Как слушать: радио, навигатор, Движ",
        "Где включить общий эфир, как искать песни по жанру и темпу и как увидеть, что слушают другие.",
        upd = "обновлено 12 декабря", src = listOf(
            "lead: Всё слушается **бесплатно** и без рекламы. Начните с [радио](https://dravitix.ru/radio).",
            "h2: С чего начать",
            "li: Откройте вкладку «Радио» — общий эфир для всех.",
            "li: В навигаторе выберите жанр и _темп_.",
            "li: Лайкайте — из лайков собирается «Мне нравится».",
            "buttons: *Все гайды -> https://dravitix.ru/guides; Загрузить песню -> https://dravitix.ru/guide/kak-zagruzit",
        )),
    Guide("kak-zagruzit", "Авторам", "Как загрузить песню из Suno",
        "Файл, обложка, жанр и темп: что нужно, чтобы песню услышали в эфире и навигаторе.",
        cta = true, src = listOf(
            "lead: Песня из Suno загружается за минуту, права остаются у вас.",
            "h2: Что понадобится",
            "li1: Файл `mp3` или `wav` до 20 МБ.",
            "li2: Обложка, квадрат от 600 точек.",
            "h3: Форматы",
            "table!: Формат | Качество | Размер",
            "table: mp3 | 320 кбит/с | до 20 МБ",
            "table: wav | 16 бит | до 60 МБ",
            "box: Подробнее — в [разделе про темп](https://dravitix.ru/guide/temp-i-bpm).",
        )),
    Guide("temp-i-bpm", "Авторам", "Темп и BPM: как мы их меряем",
        "Почему у песни может стоять половинный темп и как это исправить.",
        src = listOf("p: Темп считается по записи, а не по тегам файла.")),
    Guide("pesnya-na-zakaz", "Авторам", "Песня на заказ",
        "Как принимать заказы песен и договариваться с заказчиком.", web = true),
)

private val LINK = Regex("""\[([^\]]+)]\(([^)]+)\)|\*\*([^*]+)\*\*|_([^_]+)_|`([^`]+)`""")

/** Text with markup → {x, s}: the plain text and its spans. */
private fun marked(src: String): JSONObject {
    val x = StringBuilder(); val s = JSONArray(); var pos = 0
    for (m in LINK.findAll(src)) {
        x.append(src, pos, m.range.first)
        val g = m.groupValues
        val (text, type) = when {
            g[1].isNotEmpty() -> g[1] to g[2]
            g[3].isNotEmpty() -> g[3] to "b"
            g[4].isNotEmpty() -> g[4] to "i"
            else -> g[5] to "c"
        }
        s.put(JSONArray().put(x.length).put(x.length + text.length).put(type))
        x.append(text); pos = m.range.last + 1
    }
    x.append(src.substring(pos))
    return obj("x" to x.toString(), "s" to s)
}

private fun blocks(g: Guide): JSONArray {
    val out = JSONArray()
    var table: JSONObject? = null
    if (g.upd.isNotEmpty()) out.put(obj("t" to "upd", "x" to g.upd))
    for (line in g.src) {
        val kind = line.substringBefore(':'); val text = line.substringAfter(':').trim()
        if (kind.startsWith("table")) {
            val row = jarr(text.split('|').map { c -> marked(c.trim()).apply { if (kind == "table!") put("h", true) } })
            if (table == null) table = obj("t" to "table", "rows" to JSONArray()).also { out.put(it) }
            table.getJSONArray("rows").put(row); continue
        }
        table = null
        out.put(when {
            kind == "buttons" -> obj("t" to "buttons", "btn" to jarr(text.split(';').map { b ->
                val label = b.substringBefore("->").trim()
                obj("x" to label.removePrefix("*"), "href" to b.substringAfter("->").trim(), "main" to label.startsWith("*"))
            }))
            kind.startsWith("li") -> marked(text).put("t", "li").put("n", kind.removePrefix("li").toIntOrNull() ?: 0)
            kind == "box" -> marked(text).put("t", "p").put("box", true)
            else -> marked(text).put("t", kind)
        })
    }
    return out
}

fun guideRoutes(r: Router) {
    // the list comes grouped by audience, in the order the audiences first appear
    r.get("/api/guides") { _ ->
        val whos = guides.map { it.who }.distinct()
        obj("items" to jarr(guides.sortedBy { whos.indexOf(it.who) }.map { g ->
            obj("slug" to g.slug, "who" to g.who, "title" to g.title, "desc" to g.desc, "web" to g.web,
                "url" to if (g.web) "https://dravitix.ru/guide/${g.slug}" else null)
        }))
    }
    r.get("/api/guides/{slug}") { q ->
        val g = guides.firstOrNull { it.slug == q.params["slug"] && !it.web } ?: throw HttpError(404, "Гайд не найден")
        obj("slug" to g.slug, "who" to g.who, "title" to g.title, "blocks" to blocks(g), "cta" to g.cta)
    }
}
