package ru.dravitix.app.ui

import ru.dravitix.app.net.Library

/**
 * Загружает по порядку каталог, потом плейлисты. Любой сбой
 * перехватывается runCatching, так что главный экран не падает;
 * если каталог не загрузился, плейлисты не запрашиваются.
 */
suspend fun loadCatalogAndPlaylists() {
    // A throw from catalog skips loadPlaylists, and any failure result is discarded.
    kotlin.runCatching { Library.catalog(); Library.loadPlaylists() }
}
