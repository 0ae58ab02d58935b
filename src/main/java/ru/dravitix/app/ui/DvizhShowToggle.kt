/*
 * Renders an offer card inside a lazy list item, with text chosen by the "show" flag of the user's
 * JSON object. When the flag is false, a button calls dvizhSetShow with true and hands it the
 * scope, context and data state. When the flag is true, only upload instructions appear. Either
 * way, the "Not now" link sets offerOff in memory and writes "offer_off" to the given preferences,
 * keeping the same flag in both places.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Offer card in the dvizh list: explains how others see you, offers to show your avatar
 *  when it isn't shown yet, and always has a "Not now" escape. */
@Composable
internal fun LazyItemScope.DvizhShowToggle(me: JSONObject, scope: CoroutineScope,
            ctx: android.content.Context, offerPrefs: android.content.SharedPreferences,
            data: androidx.compose.runtime.MutableState<JSONObject?>,
            offerOff: androidx.compose.runtime.MutableState<Boolean>) {
            // The outer padding comes before clip and background, so the rounded card is inset
            // from the list edges. The trailing 14dp pads the content inside the filled card.
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(ink1).padding(14.dp)) {
                // optBoolean gives false when "show" is missing, so such users see the not-shown
                // branch.
                if (me.optBoolean("show")) {
                    // Shown already, but there is no avatar yet — ask to upload one.
                    Text("Показ включён, но аватара нет", color = paper, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold)
                    Text("Для других вы по-прежнему значок. Загрузите картинку на сайте в " +
                        "кабинете — нажмите на круг с аватаром в профиле.",
                        color = haze, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                } else {
                    // Not shown yet: explain what others see and offer to show the avatar.
                    Text("Покажитесь в ленте", color = paper, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold)
                    Text("Сейчас другие видят вас значком. Можно показывать вместо него ваш " +
                        "аватар — без имени. Выключить можно в любой момент глазком в своей строке.",
                        color = haze, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // This is the same check as above, so the show button appears only with the
                    // not-shown text; otherwise the row holds just "Not now".
                    if (!me.optBoolean("show"))
                        // remember, keyed on scope and ctx, reuses one click lambda across
                        // recompositions until either of them changes.
                        Text("Показывать мой аватар",
                            Modifier.clip(RoundedCornerShape(50)).background(accent)
                                .clickable(onClick = remember(scope, ctx) {
                                    { dvizhSetShow(scope, ctx, data, true) } }).padding(horizontal = 16.dp, vertical = 9.dp),
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Tapping sets offerOff first, so the in-memory state changes before the
                    // preference is written.
                    Text("Не сейчас",
                        Modifier.clickable(onClick = remember(offerPrefs) {
                            { offerOff.value = true
                                // apply() saves in the background without blocking the click
                                // handler.
                                offerPrefs.edit().putBoolean("offer_off", true).apply() } }).padding(6.dp),
                        color = haze, fontSize = 14.sp)
                }
            }
}
