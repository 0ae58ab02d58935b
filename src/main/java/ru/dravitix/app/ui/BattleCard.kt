/*
 * Renders one battle as a tappable card from a server JSON object, placing side "a" and side "b"
 * around a "VS" label, a vote bar and a status line. BattleCard reads the "a", "b", "votes", "me",
 * "status" and "winner" fields directly and calls statusText to build the status wording. A tap
 * navigates to the battle screen using the object's "id".
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import ru.dravitix.app.net.str

/**
 * A null array gives an empty list; every element must be a JSON object, because getJSONObject
 * throws on anything else.
 */
internal fun JSONArray?.list(): List<JSONObject> {
    val a = this ?: return emptyList()
    return (0 until a.length()).map { a.getJSONObject(it) }
}

@Composable
internal fun SubTitle(t: String) = Text(t, color = paper, fontSize = 18.sp,
    fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 8.dp))

internal fun statusText(b: JSONObject): String {
    val now = b.optDouble("now")
    return when (str(b, "status")) {
        "active" -> {
            // "ends_at" and "now" are taken as seconds, so the difference is divided by 86400 to
            // get days. For example, 1.5 days shows "1 дн", while 0.02 days becomes 0.48 hours,
            // truncates to 0 and is raised to 1 hour.
            val d = (b.optDouble("ends_at") - now) / 86400.0
            if (d >= 1) "идёт · ещё ${d.toInt()} дн" else "идёт · ещё ${(d * 24).toInt().coerceAtLeast(1)} ч"
        }
        "open" -> "открытый вызов — ждёт соперника"
        "pending" -> if (b.optJSONObject("me")?.optBoolean("can_accept") == true)
            "Вам бросили вызов — примите или откажитесь" else "ждёт ответа соперника"
        "declined" -> "соперник отказался"
        "expired" -> "вызов истёк"
        "withdrawn" -> "не состоялся — участник вышел, в счёт не идёт"
        "done" -> if (str(b, "winner") == "a" || str(b, "winner") == "b") "завершён" else "ничья"
        else -> str(b, "status")
    }
}

@Composable
internal fun BattleCard(b: JSONObject) {
    val a = b.optJSONObject("a")
    val bb = b.optJSONObject("b")
    val votes = b.optJSONObject("votes")
    // A missing "votes" object or key counts as zero votes for that side.
    val va = votes?.optDouble("a", 0.0) ?: 0.0
    val vb = votes?.optDouble("b", 0.0) ?: 0.0
    Column(
        Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(ink1)
            .clickable { Nav.open(Screen.Battle(b.optInt("id"))) }
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The winner flag is true only when "winner" exactly matches that side's letter, so a
            // draw highlights neither side.
            Side(a, str(b, "winner") == "a", Modifier.weight(1f))
            Text("VS", color = accent, fontSize = 15.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.padding(horizontal = 8.dp))
            Side(bb, str(b, "winner") == "b", Modifier.weight(1f), true)
        }
        // The vote bar is shown only when the second side exists and the battle is active or
        // finished.
        if (bb != null && (str(b, "status") == "active" || str(b, "status") == "done")) {
            Spacer(Modifier.height(8.dp))
            VoteBar(va, vb)
        }
        val myVote = b.optJSONObject("me")?.let { str(it, "vote") }
        // Any non-blank vote value adds the suffix, whichever side was chosen.
        val voted = if (myVote != null && myVote.isNotBlank()) " · ваш голос учтён" else ""
        Text(statusText(b) + voted,
            color = if (yourMove(b)) accent else haze2,
            fontSize = if (yourMove(b)) 14.sp else 12.sp,
            fontWeight = if (yourMove(b)) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(top = 6.dp))
    }
}
