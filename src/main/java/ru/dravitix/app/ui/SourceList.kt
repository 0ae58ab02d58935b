/*
 * Shows a hint plus one tappable card for each of the "own" and "all" source objects in the given
 * JSON. Tapping a card copies that source's url to the clipboard and confirms with a short toast.
 */
package ru.dravitix.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.dravitix.app.net.str

@Composable
fun SourceList(sources: JSONObject, context: Context) {
    Column {
        Text(
            "Добавьте в OBS источник «Браузер» с этим адресом. Ключ — ваш: не публикуйте его.",
            color = haze, fontSize = 13.sp
        )
        // Each label is paired with its object; optJSONObject gives null when the key is absent or
        // not an object, so that card is left out.
        listOf("Мои песни" to sources.optJSONObject("own"), "Общий эфир" to sources.optJSONObject("all"))
            .forEach { (lab, s) ->
                if (s != null) Column(
                    Modifier.padding(top = 10.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp)).background(ink2)
                        .clickable {
                            // The clipboard service may be null, in which case nothing is copied
                            // but the toast still appears.
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("OBS", s.str("url")))
                            Toast.makeText(context, "Скопировано: $lab", Toast.LENGTH_SHORT).show()
                        }.padding(10.dp)
                ) {
                    // optInt yields 0 when "n" is absent, so the count then reads 0.
                    Text("$lab · ${s.optInt("n")} песен · копировать", color = paper,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(s.str("url"), color = haze2, fontSize = 11.sp,
                        fontFamily = mono, maxLines = 2)
                }
            }
    }
}
