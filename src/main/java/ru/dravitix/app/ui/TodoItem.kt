package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class TodoItem(private val d: JSONObject) {
    @Composable operator fun invoke(item: LazyItemScope) = Todo(d.optJSONObject("todo"))
}
