package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.abs

// Единый просмотр аватарки: места клика зовут Zoom.avatar(...) / Zoom.photo(...) / Zoom.menu(...).
//
//  • avatar(uid, photo, name, handle, …) → открывает просмотр фото/видео.
//  • photo(url, name)                    → разовый просмотр без контекста.
//
// handle — автор, в профиль которого ведёт Nav.author. write — «написать автору».
object Zoom {
    data class Req(val photo: String?, val name: String, val video: String?,
                   val uid: Int, val handle: String? = null, val write: (() -> Unit)? = null)
    val open = MutableStateFlow<Req?>(null)
    // меню действий по аватарке
    val menu = MutableStateFlow<Req?>(null)

    // uid → URL видео-аватарки. Наполняется из state.avv.
    val avv = MutableStateFlow<Map<Int, String>>(emptyMap())
    fun fromState(o: JSONObject) {
        /**
         * Without an "avv" object the old map is kept; otherwise it is replaced whole, dropping
         * non-numeric keys and entries whose abs() gives null.
         */
        o.optJSONObject("avv")?.let { m ->
            avv.value = m.keys().asSequence()
                .mapNotNull { k -> k.toIntOrNull()?.let { it to abs(m.optString(k)) } }
                .mapNotNull { (id, u) -> u?.let { id to it } }.toMap()
        }
    }
    /** Есть ли у пользователя видео-аватар. */
    fun hasVideo(uid: Int): Boolean = uid > 0 && uid in avv.value

    /** Клик по аватару: открывает фото и/или видео. Возвращает false, если показать нечего. */
    fun avatar(uid: Int, photo: String?, name: String, handle: String? = null, write: (() -> Unit)? = null): Boolean {
        // Non-positive uids never get a video, matching hasVideo.
        val video = if (uid > 0) avv.value[uid] else null
        // A blank photo counts as absent, as elsewhere in this object.
        if (video == null && photo.isNullOrBlank()) return false
        open.value = Req(photo.takeUnless { it.isNullOrBlank() }, name, video, uid,
            handle = handle?.takeIf { it.isNotBlank() }, write = write)
        return true
    }

    /** Разовый просмотр одной картинки, без видео и uid. Нет URL — ничего не открывается. */
    fun photo(url: String?, name: String) {
        if (!url.isNullOrBlank()) open.value = Req(url, name, video = null, uid = 0, handle = null, write = null)
    }

    /** Меню аватарки: (→ фото) (→ видео) (написать) (→ профиль автора).
     *
     *  Свой аватар → без «написать» и без «→ профиль».
     *  Возвращает true, если было что показать (есть фото/видео/автор). */
    fun menu(uid: Int, photo: String?, name: String, handle: String? = null, write: (() -> Unit)? = null): Boolean {
        val video = if (uid > 0) avv.value[uid] else null
        val me = Session.me.value
        // With nobody signed in, no avatar counts as one's own.
        val isSelf = uid > 0 && me != null && me.id == uid
        // Свой аватар → ни «написать», ни перехода в профиль.
        val req = Req(photo.takeUnless { it.isNullOrBlank() }, name, video, uid,
            handle = if (isSelf) null else handle?.takeIf { it.isNotBlank() },
            write = if (isSelf) null else write)
        // Counts the offered choices; for example, an own avatar with only a photo leaves one, so
        // the viewer opens directly.
        val opts = listOfNotNull(req.video, req.photo, req.write, req.handle)
        when (opts.size) {
            0 -> return false
            // With one choice, the last branch runs only when handle is the sole non-null, so the
            // !! holds.
            1 -> when {
                // только фото или видео → сразу открываем просмотр
                req.video != null || req.photo != null -> open.value = req
                // нет фото/видео (только написать/профиль) → выполняем единственное действие сразу
                req.write != null -> req.write.invoke()
                else -> Nav.author(req.handle!!)
            }
            // 2+ → показать меню, юзер выбирает сам
            else -> menu.value = req
        }
        return true
    }
}
