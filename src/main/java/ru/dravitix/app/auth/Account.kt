package ru.dravitix.app.auth

import org.json.JSONArray

/** Someone shown by a small avatar letter: whose like or reaction it is. */
data class Account(val uniq: String, val handle: String, val state: Int)

/** Accounts of a JSON array ({uniq, handle, state}); a missing array gives an empty list. */
fun accountList(a: JSONArray?): List<Account> = (0 until (a?.length() ?: 0)).map { i ->
    val o = a!!.getJSONObject(i)
    Account(o.optString("uniq"), o.optString("handle"), o.optInt("state"))
}
