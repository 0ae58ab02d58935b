package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

// Текст, передаваемый в поле ввода из другого экрана; null — передавать нечего.
object ChatDraft {
  /**
   * StateFlow drops an equal consecutive value, so setting the same text twice notifies collectors
   * once.
   */
  val text = MutableStateFlow<String?>(null)
}
