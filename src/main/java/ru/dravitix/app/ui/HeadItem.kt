package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// ---- Пошаговый список дашборда (каждая плитка — отдельный элемент) ----
private class HeadItem(private val d: JSONObject) {
    /**
     * Hands the entire dashboard object d to Head, not a sub-object.
     */
    @Composable operator fun invoke(item: LazyItemScope) = Head(d)
}
