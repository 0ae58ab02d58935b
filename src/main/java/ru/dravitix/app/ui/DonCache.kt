/*
 * Caches donation links per author id and opens them. ensure fetches an author's profile on an IO
 * scope, keeps the donate array through donateLinks and publishes it into a Compose-observable map
 * on the main thread. The loading set stops the same id from being fetched twice at once. open
 * reports the click in the background and starts the view intent without waiting for that report.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Collections
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str

/** Ссылки для доната по автору, загружаются лениво */
object DonCache {
    val links: SnapshotStateMap<Int, List<JSONObject>> = mutableStateMapOf()
    private val loading = Collections.synchronizedSet(LinkedHashSet<Int>())
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun ensure(uid: Int, handle: String) {
        val h = handle.removePrefix("@")
        // Skips non-positive ids, blank handles, ids already cached and ids already loading; add
        // returns false when the id is present, so the check and the claim happen in one step.
        if (uid <= 0 || h.isBlank() || links.containsKey(uid) || !loading.add(uid)) return
        io.launch {
            val got = runCatching {
                val u = Api.call("/api/authors/" + Uri.encode(h))
                donateLinks(u.optJSONArray("donate"))
            }.getOrNull()
            // A failed fetch stores nothing, so once loading drops the id a later ensure tries
            // again.
            withContext(Dispatchers.Main) { if (got != null) links[uid] = got }
            loading.remove(uid)
        }
    }

    /** Открыть ссылку: клик отправляется тихо, переход выполняется всегда */
    fun open(ctx: Context, d: JSONObject, uid: Int, tid: Int?, src: String = "app") {
        io.launch {
            runCatching {
                val b = Api.json(JSONObject().put("uid", uid).put("tid", tid ?: JSONObject.NULL)
                    .put("kind", str(d, "kind")).put("src", src))
                Api.call("/api/donate/click", "POST", b)
            }
        }
        // Any failure to start the activity, e.g. when no app handles the url, is swallowed.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(str(d, "url")))) }
    }
}
