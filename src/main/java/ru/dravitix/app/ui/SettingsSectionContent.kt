package ru.dravitix.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

// Содержимое FlowRow секции настроек: просто вызывает переданный контент.
@Composable
private fun SettingsSectionContent(content: @Composable () -> Unit): @Composable FlowRowScope.() -> Unit = { content() }
