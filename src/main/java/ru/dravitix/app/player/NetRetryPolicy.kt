package ru.dravitix.app.player

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import kotlin.math.min

// Повторяет загрузку без ограничения числа попыток.
class NetRetryPolicy : DefaultLoadErrorHandlingPolicy() {

    /**
     * Returning C.TIME_UNSET makes the error final instead of retried.
     */
    override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val e = info.exception
        if (e is HttpDataSource.InvalidResponseCodeException) {
            val c = e.responseCode
            // Ответы 4xx не повторяем, кроме 408 и 429.
            if (c in 400..499 && c != 408 && c != 429) return C.TIME_UNSET
        }
        // Сетевые ошибки повторяем с линейно растущей задержкой, не больше MAX_DELAY_MS.
        if (e is HttpDataSource.HttpDataSourceException) {
            // InvalidResponseCodeException is an HttpDataSourceException, so 408, 429 and 5xx also
            // land here. For example, error 3 waits 3 s, and from the tenth error on it waits 10
            // s.
            return min(info.errorCount * 1_000L, MAX_DELAY_MS)
        }
        return super.getRetryDelayMsFor(info)
    }

    /**
     * Loads are retried indefinitely rather than failing playback.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = Int.MAX_VALUE

    private companion object {
        const val MAX_DELAY_MS = 10_000L
    }
}
