package ru.dravitix.app.ui

import androidx.compose.runtime.DisposableEffectResult

// Закрывает открытое видео при уходе с ChatScreen.
class ChatVideoDisposer : DisposableEffectResult {
    /**
     * Clearing the shared open-video state stops it outliving this screen.
     */
    override fun dispose() { ChatVideo.open.value = null }
}
