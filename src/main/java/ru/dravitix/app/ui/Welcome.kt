package ru.dravitix.app.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

// Онбординг нужен, пока в настройках не отмечен вход (authed).
object Welcome {
    private const val PREFS = "welcome"
    private const val AUTHED = "authed"
    val step = MutableStateFlow(0)
    /**
     * A missing key counts as not authed, so a fresh install needs onboarding.
     */
    fun needed(ctx: Context): Boolean = !ctx.getSharedPreferences(PREFS, 0).getBoolean(AUTHED, false)
    fun setAuthed(ctx: Context, v: Boolean) {
        ctx.getSharedPreferences(PREFS, 0).edit().putBoolean(AUTHED, v).apply()
    }
}
