/*
 * Calls Author.flip with the track's id, stores the returned Coin in coin before choosing a
 * message, and toasts the outcome. Cancellation is rethrown so the calling coroutine stops; any
 * other failure only toasts its message.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.Coin
import ru.dravitix.app.net.MyTrack
import ru.dravitix.app.net.str

// Бросок монеты за трек: при выигрыше трек попадает в гарантированный эфир,
// иначе решка идёт в копилку. Новое состояние монеты сохраняется в coin.
internal suspend fun flipTrack(
    t: MyTrack,
    ctx: Context,
    coin: MutableState<Coin?>
) {
    // A success gives a pair: the response JSON and the updated coin.
    runCatching { Author.flip(t.t.id) }
        .onSuccess { (res, c) ->
            coin.value = c
            // Any other result value takes the tails branch.
            if (str(res, "result") == "win")
                toast(
                    ctx, "Орёл! «${t.t.title}» в гарантированном эфире до " +
                        whenText(res.optDouble("radio_until")) +
                        if (res.optBoolean("bonus")) " — копилка решек сработала" else ""
                )
            else
                toast(
                    ctx, "Решка. В копилке ${c.tails} из " +
                        "${c.pity} — приходите завтра"
                )
        }
        .onFailure { if (it is CancellationException) throw it; toast(ctx, it.message) }
}
