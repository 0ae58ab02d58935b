package ru.dravitix.app.chat

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str
import ru.dravitix.app.ui.Zoom

/**
 * Эфирный чат: лента сообщений (последняя страница, затем новые и изменённые),
 * состояние (зрители, люди, кто печатает, голосования), отправка, правка,
 * картинки, реакции, жалобы, голосования, поиск и переходы по дням.
 * Отметка «прочитано» хранится локально и, если вошли, в настройках аккаунта (rc_seen).
 */
object Chat {
    private const val PAGE = 50
    private lateinit var prefs: SharedPreferences
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread
    /** Сообщение, к которому перейти при открытии чата (колокольчик: итоги голосования). */
    val jump = MutableStateFlow<Int?>(null)

    /** Последнее прочитанное сообщение. */
    var seenId = 0
        private set
    private var seenJob: Job? = null
    // the feed's revision: what changed after it comes with the next poll
    private var rev = 0
    // whose feed is loaded (mine/my/to_me depend on it)
    private var who = -1
    private var typedAt = 0L

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("chat", Context.MODE_PRIVATE)
        seenId = prefs.getInt("rc_seen", 0)
    }

    private fun msgs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { Msg.from(a!!.getJSONObject(it)) }

    private fun merge(old: List<Msg>, new: List<Msg>) =
        (old.associateBy { it.id } + new.associateBy { it.id }).values.sortedWith(MsgIdComparator())

    /** A new message of mine goes to the end of the feed; it ends «печатает…» on the site too. */
    private fun add(m: Msg) {
        typedAt = 0
        _state.update { it.copy(messages = merge(it.messages, listOf(m))) }
    }

    /** A changed message replaces its copy in the feed, if loaded. */
    private fun replace(id: Int, f: (Msg) -> Msg) =
        _state.update { s -> s.copy(messages = s.messages.map { if (it.id == id) f(it) else it }) }

    /** The feed: the latest page at first (or for another user), then what is new or changed. */
    suspend fun poll() {
        val s = _state.value
        val last = s.messages.lastOrNull()?.id
        val fresh = !s.loaded || last == null || who != Api.uid()
        runCatching { Api.call(if (fresh) "/api/chat?limit=$PAGE" else "/api/chat?after=$last&rev=$rev") }
            .onSuccess { o ->
                val items = msgs(o.optJSONArray("items"))
                rev = o.optInt("rev")
                if (fresh) who = Api.uid()
                _state.update {
                    if (fresh) it.copy(messages = items, loaded = true, hasMore = o.optBoolean("has_more"), error = null)
                    else it.copy(messages = merge(it.messages, items), error = null)
                }
            }
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }

    /** The page before the first loaded message. */
    suspend fun older() {
        val s = _state.value
        val first = s.messages.firstOrNull()?.id ?: return
        if (s.loadingOlder || !s.hasMore) return
        _state.update { it.copy(loadingOlder = true) }
        runCatching { Api.call("/api/chat?before=$first&limit=$PAGE") }
            .onSuccess { o -> _state.update { it.copy(messages = merge(it.messages, msgs(o.optJSONArray("items"))), hasMore = o.optBoolean("has_more")) } }
        _state.update { it.copy(loadingOlder = false) }
    }

    /** The chat's state; [open] — the chat is on screen (counts me as a viewer, no join sound). */
    suspend fun stateOnce(open: Boolean) {
        val o = runCatching {
            Api.call("/api/chat/state?open=${if (open) 1 else 0}&since=${ChatSounds.sndId}&seen=$seenId")
        }.getOrNull() ?: return
        ChatSounds.onState(o, open)
        ChatSounds.fromServer(o.str("rc_snd").ifEmpty { null })
        Zoom.fromState(o)
        val seen = o.optInt("seen")
        if (seen > seenId) { seenId = seen; prefs.edit().putInt("rc_seen", seen).apply() }
        _unread.value = o.optInt("unread")
        val pl = o.optJSONArray("people") ?: JSONArray()
        val ty = o.optJSONArray("typing") ?: JSONArray()
        val pc = o.optJSONObject("polls") ?: JSONObject()
        _state.update {
            it.copy(
                authed = o.optBoolean("authed"), imgOk = o.optBoolean("img_ok"), imgWhy = o.str("img_why"),
                pollOk = o.optBoolean("poll_ok"), viewers = o.optInt("viewers"), listeners = o.optInt("listeners"),
                people = (0 until pl.length()).map { i ->
                    val p = pl.getJSONObject(i)
                    Person(p.optInt("id"), p.str("name"), abs(p.str("avatar")),
                        p.optBoolean("online"), p.str("handle").ifEmpty { null })
                },
                typing = (0 until ty.length()).map { i -> ty.getString(i) },
                polls = PollCounts(pc.optInt("open"), pc.optInt("closed"), pc.optInt("unvoted")),
            )
        }
    }

    /** Messages up to [id] are read: at once here, in the account's prefs 2 s later. */
    fun seen(id: Int) {
        if (id <= seenId) return
        seenId = id
        prefs.edit().putInt("rc_seen", id).apply()
        _unread.value = _state.value.messages.count { it.id > id && !it.mine }
        if (Api.uid() > 0) { seenJob?.cancel(); seenJob = scope.launch { saveSeen(id) } }
    }

    /** «Печатает…»: at most once in 3 s while typing; off when the text is gone. */
    suspend fun typing(on: Boolean) {
        val now = System.currentTimeMillis()
        if (on) {
            if (now - typedAt < 3000) return
            typedAt = now; sendTyping()
        } else if (typedAt > 0) { typedAt = 0; sendTypingOff() }
    }

    /** Sends [text], maybe as a reply; a blank text is not sent. */
    suspend fun send(text: String, replyId: Int? = null): Msg? {
        val t = text.trim()
        if (t.isEmpty()) return null
        val o = Api.call("/api/chat", "POST", Api.json(JSONObject().put("body", t).put("reply_to", replyId ?: JSONObject.NULL)), auth = true)
        return Msg.from(o).also(::add)
    }

    /** Changes the text of my message [id]. */
    suspend fun edit(id: Int, text: String): Msg {
        val m = Msg.from(Api.call("/api/chat/$id", "PUT", Api.json(JSONObject().put("body", text.trim())), auth = true))
        replace(id) { m }
        return m
    }

    suspend fun sendImage(bytes: ByteArray, caption: String, replyId: Int?) {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "photo.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
            .addFormDataPart("caption", caption.trim())
            .apply { if (replyId != null) addFormDataPart("reply_to", "$replyId") }.build()
        add(Msg.from(Api.call("/api/chat/image", "POST", b, auth = true, multipart = true)))
    }

    private fun found(o: JSONObject): ChatFound {
        val t = o.optJSONArray("terms") ?: JSONArray()
        return ChatFound(msgs(o.optJSONArray("items")), o.optInt("total"), (0 until t.length()).map { t.getString(it) }, o.optBoolean("more"))
    }

    /** Messages with all the words of [q], the latest first, from [offset]. */
    suspend fun search(q: String, offset: Int): ChatFound = found(Api.call("/api/chat/search?q=${Uri.encode(q)}&offset=$offset"))

    /** Polls of [tab] ("open" / "closed"), the latest first, from [offset]. */
    suspend fun polls(tab: String, offset: Int): ChatFound = found(Api.call("/api/chat/polls?tab=$tab&offset=$offset"))

    /** [days]: 1, 3, 7 or 0 (no end). */
    suspend fun createPoll(q: String, options: List<String>, replyId: Int?, days: Int) {
        val b = JSONObject().put("question", q.trim()).put("options", JSONArray(options.map { it.trim() }.filter { it.isNotEmpty() }))
            .put("reply_to", replyId ?: JSONObject.NULL).put("days", days)
        add(Msg.from(Api.call("/api/chat/poll", "POST", Api.json(b), auth = true)))
    }

    private fun pollOf(o: JSONObject, id: Int): Poll? =
        o.optJSONObject("poll")?.let(Poll::from)?.also { p -> replace(id) { it.copy(poll = p) } }

    /** Votes for option [i] (or changes the vote); null takes the vote back. */
    suspend fun pollVote(m: Msg, i: Int?): Poll? =
        pollOf(Api.call("/api/chat/${m.id}/vote", "POST", Api.json(JSONObject().put("option", i ?: JSONObject.NULL)), auth = true), m.id)

    suspend fun pollClose(m: Msg): Poll? = pollOf(Api.call("/api/chat/${m.id}/close", "POST", auth = true), m.id)

    /** The author changes the question within the hour. */
    suspend fun pollQuestion(m: Msg, q: String): Msg {
        val nm = Msg.from(Api.call("/api/chat/${m.id}/question", "PUT", Api.json(JSONObject().put("question", q)), auth = true))
        replace(m.id) { nm }
        return nm
    }

    /** Option → names of those who chose it. */
    suspend fun pollVoters(id: Int): Map<Int, List<String>>? {
        val v = Api.call("/api/chat/$id/voters").optJSONObject("voters") ?: return null
        return v.keys().asSequence().associate { k -> val a = v.getJSONArray(k); k.toInt() to (0 until a.length()).map { a.getString(it) } }
    }

    /** 👍 (1) or 👎 (-1); the same again takes it back. */
    suspend fun react(m: Msg, v: Int) {
        val nm = Msg.from(Api.call("/api/chat/${m.id}/react", "POST", Api.json(JSONObject().put("v", v)), auth = true))
        replace(m.id) { nm }
    }

    suspend fun report(id: Int, reason: String) {
        Api.call("/api/chat/$id/report", "POST", Api.json(JSONObject().put("reason", reason)), auth = true)
    }

    /** Days with messages and their counts, the latest first (the calendar). */
    suspend fun days(): List<Pair<String, Int>> {
        val a = Api.call("/api/chat/days").optJSONArray("days") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it).let { d -> d.str("day") to d.optInt("n") } }
    }

    /** Loads the feed from [day]; the id of its first message, null when the day has none. */
    suspend fun jumpTo(day: String): Int? = jumpBy("day=$day")

    /** Loads the feed from message [id]; null when it is gone. */
    suspend fun jumpToMsg(id: Int): Int? =
        if (_state.value.messages.any { it.id == id }) id else jumpBy("id=$id")

    private suspend fun jumpBy(q: String): Int? {
        val o = Api.call("/api/chat/jump?$q")
        if (o.isNull("near")) return null
        rev = o.optInt("rev"); who = Api.uid()
        _state.update { it.copy(messages = msgs(o.optJSONArray("items")), loaded = true, hasMore = o.optBoolean("has_more")) }
        return o.getInt("near")
    }
}
