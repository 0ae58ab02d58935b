package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.str

@Composable
internal fun LazyItemScope.BattleItemContent(m: JSONObject, coroutineScope: CoroutineScope, ctx: Context, id: Int, dataState: MutableState<JSONObject>, errorState: MutableState<String>) {
    // A participant always gets the participant prompt, whatever their vote; otherwise the prompt
    // depends on whether the vote is "both".
    val takePlaceholder = if (m.optBoolean("participant")) "Пара слов слушателям"
        else if (str(m, "vote") == "both") "Чем понравились обе песни?"
        else "Почему эта песня лучше?"

    // Keyed on coroutineScope, ctx and id, so the callback is rebuilt only when one of these
    // changes.
    val ruclick: (String) -> Unit = remember(coroutineScope, ctx, id) {
        { body: String ->
            battleScreenAct(coroutineScope, ctx, id, dataState, errorState) {
                postBattleComment(id, body)
            }
        }
    }
    BattleInput(takePlaceholder, ruclick)
}
