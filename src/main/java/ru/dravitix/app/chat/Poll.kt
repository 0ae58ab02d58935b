/*
 * Builds an immutable poll snapshot from a server JSON object: each element of the options array
 * becomes a PollOpt, and a null or missing my field stays null rather than turning into zero.
 */
package ru.dravitix.app.chat

import org.json.JSONObject
import ru.dravitix.app.net.str

data class Poll(
    val options: List<PollOpt>, val total: Int, val my: Int?, val closed: Boolean,
    val endsAt: Double? = null, val closedAt: Double? = null
) {
    companion object {
        /**
         * A null, missing, NaN or non-positive time gives null, so a timestamp of 0 reads as no
         * time.
         */
        private fun time(o: JSONObject, k: String): Double? =
            if (o.isNull(k)) null else o.optDouble(k).takeIf { !it.isNaN() && it > 0 }

        fun from(o: JSONObject) = Poll(
            options = (0 until (o.optJSONArray("options")?.length() ?: 0)).map {
                val x = o.getJSONArray("options").getJSONObject(it)
                PollOpt(x.str("text"), x.optInt("n"))
            },
            total = o.optInt("total"),
            my = if (o.isNull("my")) null else o.optInt("my"),
            closed = o.optBoolean("closed"),
            endsAt = time(o, "ends_at"), closedAt = time(o, "closed_at")
        )
    }
}
