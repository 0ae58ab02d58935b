package ru.dravitix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless list-row content kept in a value, so every use shares one lambda instance.
 */
private val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Text("Загружаем…", color = haze2, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
}

/**
 * No retry is offered here; the row sends the reader to the site page instead.
 */
private val loadErrorItem: @Composable LazyItemScope.() -> Unit = {
    Text("Не удалось загрузить — откройте «Что сделано» на сайте.", color = haze2, fontSize = 14.sp)
}

/**
 * Opens Changes with default arguments; the click gives no ripple feedback.
 */
private val allChangesLinkItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Всё — на странице «Что сделано» →",
        color = accent,
        fontSize = 14.sp,
        modifier = Modifier.padding(top = 12.dp).clickableNoRipple { Nav.open(Screen.Changes()) },
    )
}

private val suggestImprovementLinkItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "💡 Предложить улучшение портала →",
        color = accent,
        fontSize = 14.sp,
        modifier = Modifier.padding(top = 12.dp).clickableNoRipple { Nav.open(Screen.Feedback) },
    )
}
