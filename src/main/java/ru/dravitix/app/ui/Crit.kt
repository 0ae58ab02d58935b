package ru.dravitix.app.ui

import androidx.compose.ui.graphics.Color

/** Критерий: ключ, название, подсказка и пара цветов */
private class Crit(val key: String, val name: String, val hint: String, val a: Color, val b: Color) {
}
