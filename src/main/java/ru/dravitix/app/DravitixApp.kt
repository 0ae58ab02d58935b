/*
 * Sets up the app's shared singletons when the process starts and gives Coil its image loader.
 * That loader's HTTP client is derived from the API client, so image requests reuse its
 * configuration.
 */
package ru.dravitix.app

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.ChatSounds
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Offline
import ru.dravitix.app.player.Hub

/**
 * Приложение: поднимает общие синглтоны и отдаёт Coil свой OkHttp-клиент
 * (на базе Api.http) с отдельным пулом соединений, пингом и таймаутом чтения.
 */
class DravitixApp : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // Each singleton receives the Application context here, before any activity starts.
        Api.init(this)
        Hub.init(this)
        Chat.init(this)
        ChatSounds.init(this)
        Offline.init(this)
    }

    /**
     * Coil calls this to build its loader. newBuilder keeps Api.http's settings but swaps in its
     * own pool, so image traffic holds at most 8 idle connections for 30 seconds, apart from API
     * calls. It also pings every 10 seconds and fails reads after 10 seconds.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(
                Api.http.newBuilder()
                    .connectionPool(ConnectionPool(8, 30, TimeUnit.SECONDS))
                    .pingInterval(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
            )
            .crossfade(true)
            .build()
}
