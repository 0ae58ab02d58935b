/*
 * Draws a battle item's status area in a lazy list, plus the comment input below it.
 * BattleStatusItem reads b for the status text, styling and withdrawal notice, and reads m for
 * which actions to offer. Each action tag hands an Api request and a message to battleScreenAct,
 * together with the shared data and err states. Accepting an open challenge fills acceptPick
 * instead, and the quit link only raises askQuit, so the caller handles both. BattleItemContent
 * chooses the input placeholder and sends submitted text to SendBattleComment through the same
 * battleScreenAct path.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str
import androidx.compose.runtime.remember

@Composable
@Suppress("FunctionName")
internal fun LazyItemScope.BattleStatusItem(
    b: JSONObject,
    a: JSONObject?,
    o: JSONObject?,
    m: JSONObject?,
    me: State<Me?>,
    scope: CoroutineScope,
    ctx: Context,
    id: Int,
    data: MutableState<JSONObject?>,
    acceptPick: MutableState<List<JSONObject>?>,
    err: MutableState<String?>,
    askQuit: MutableState<Boolean>,
) {
    // yourMove(b) is checked twice, so a line that is your move is both accent-coloured and larger
    // (15 versus 13 sp).
    val v = statusText(b)
    Text(
        v,
        color = if (yourMove(b)) Accent else Haze,
        fontSize = if (yourMove(b)) 15.sp else 13.sp,
        modifier = Modifier.padding(top = 8.dp),
    )

    // Shown only when no user is signed in and status is exactly "active"; tapping it clears
    // navigation and switches to tab 4.
    if (me.value == null && str(b, "status") == "active") {
        Text(
            "Войдите, чтобы голосовать",
            color = Accent,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 8.dp).clickableNoRipple { Nav.clear(); currentTab.value = 4 },
        )
    }

    Row(
        Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every action checks m for null first, so a null m shows no actions, and optBoolean
        // treats a missing flag as false.
        if (m != null && m.optBoolean("can_accept")) Tag("Принять вызов", highlighted = true) {
            // An open challenge sends no request here; it stores a's songs, or an empty list when
            // a or its "songs" array is absent.
            if (str(b, "kind") == "open") {
                scope.launch { acceptPick.value = a?.optJSONArray("songs")?.objs().orEmpty() }
            } else {
                battleScreenAct(scope, ctx, id, data, err, "Батл начался — неделя голосов") { Api.battle(id).get("/accept") }
            }
        }
        if (m != null && m.optBoolean("can_decline")) Tag("Отказаться") {
            battleScreenAct(scope, ctx, id, data, err, "Вы отказались") { Api.battle(id).get("/decline") }
        }
        if (m != null && m.optBoolean("can_cancel")) Tag("Отозвать вызов") {
            battleScreenAct(scope, ctx, id, data, err, "Вызов отозван") { Api.battle(id).get("/cancel") }
        }
    }
    // This link only sets askQuit; no request is made from here.
    if (m != null && m.optBoolean("can_withdraw")) {
        Text(
            "Передумали? Выйти из батла",
            color = Haze,
            fontSize = 13.sp,
            textDecoration = TextDecoration.Underline,
            modifier = Modifier.padding(top = 12.dp).clickableNoRipple { askQuit.value = true },
        )
    }

    if (str(b, "status") == "withdrawn") {
        // Any quit_side other than "a", including a missing one, picks o.
        val whoJ = if (str(b, "quit_side") == "a") a else o
        // Falls back to a generic word when the side object is null or its author is blank.
        val who = (whoJ?.let { str(it, "author") } ?: "").ifBlank { "участник" }
        // isNull is true for an absent key as well as a JSON null, so either case gets the "never
        // started" wording.
        val how = if (b.isNull("started_at")) "снял(а) песню вызова." else "снял(а) песню или вышел(а) из батла."
        Text(
            "Батл не состоялся: $who $how В счёт побед он не идёт.",
            color = Haze,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
        // optInt yields 0 when the key is missing, so the link appears only for a positive id; for
        // example, reopened = 17 opens battle 17.
        b.optInt("reopened").takeIf { it > 0 }?.let { nid ->
            Text(
                "Вызов снова открыт — батл #$nid →",
                color = Accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp).clickableNoRipple { Nav.open(Screen.Battle(nid)) },
            )
        }
    }
}

@Composable
internal fun LazyItemScope.BattleItemContent(m: JSONObject, coroutineScope: CoroutineScope, ctx: Context, id: Int, dataState: MutableState<JSONObject?>, errorState: MutableState<String?>) {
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
                // id and the typed body are passed on unchanged, with no trimming or empty check
                // on this path.
                SendBattleComment(id, body)
            }
        }
    }
    BattleInput(takePlaceholder, ruclick)
}
