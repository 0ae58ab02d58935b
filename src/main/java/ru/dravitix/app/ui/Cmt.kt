/*
 * Holds one comment parsed from JSON by from, which uses JSONObject opt getters, so a missing key
 * gives 0, false or NaN instead of throwing.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

data class Cmt(
    val id: Int, val body: String, val at: Double, val edited: Boolean,
    val author: String, val avatar: String?,
    val canDelete: Boolean, val canEdit: Boolean, val canReport: Boolean,
    val likes: Int, val dislikes: Int, val my: Int
) {
    companion object {
        /**
         * edited is true only when edited_at exists and is not JSON null, because isNull also
         * returns true for a missing key.
         */
        fun from(o: JSONObject) = Cmt(
            o.optInt("id"), str(o, "body"), o.optDouble("created_at"), !o.isNull("edited_at"),
            str(o, "author"), abs(str(o, "avatar")),
            o.optBoolean("can_delete"), o.optBoolean("can_edit"), o.optBoolean("can_report"),
            o.optInt("likes"), o.optInt("dislikes"), o.optInt("my")
        )
    }
}
