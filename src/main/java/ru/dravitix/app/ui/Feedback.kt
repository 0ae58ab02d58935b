/*
 * Renders a feedback form whose state (message, contact, busy, done) lives in remembered Compose
 * state, with the signed-in user read from Session.me. A tap on the send button either redirects a
 * signed-out user, rejects a message shorter than five trimmed characters, or launches a coroutine
 * that POSTs both fields as JSON through Api.call. Success flips the screen to a thank-you view,
 * and failure shows the error message in a toast. The busy flag spans the request so that repeated
 * taps are ignored.
 */
package ru.dravitix.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api

/**
 * «Предложить улучшение» — обратная связь автору портала. Текст и контакт уходят POST-запросом
 * на /api/feedback. Без входа кнопка отправки сбрасывает навигацию и открывает вкладку 4.
 */
@Composable
fun FeedbackScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null user is treated as signed out throughout the screen: it changes the button label, the
    // button colour, the tap action and the hints.
    val me by Session.me.collectAsState()
    var text by remember { mutableStateOf("") }
    // The e-mail prefill is computed once, when the state is first remembered, so a user who signs
    // in later does not refill this field.
    var contact by remember { mutableStateOf(me?.email ?: "") }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar("Предложить улучшение")
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {

            Text("ОБРАТНАЯ СВЯЗЬ", color = accent, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp)

            // While done is true, only the thank-you block is drawn, and the return below skips
            // the rest of the form.
            if (done) {
                Text("Спасибо, записал", color = paper, fontSize = 22.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
                // The line about the bell notification is appended only for a signed-in user.
                Text(
                    "Предложение ушло автору портала." +
                        if (me != null) " Когда его сделают, в колокольчике появится «Ваше предложение реализовано»." else "",
                    color = haze, fontSize = 15.sp, lineHeight = 22.sp,
                    modifier = Modifier.padding(top = 8.dp))
                // "Write more" clears the message and done but keeps the contact for the next
                // submission.
                Text("Написать ещё", color = accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 18.dp).clickable { text = ""; done = false })
                return@Column
            }

            Text("Предложения и пожелания по порталу", color = paper, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, lineHeight = 28.sp, modifier = Modifier.padding(top = 6.dp))
            Text(
                "Что мешает, чего не хватает, что сделать иначе — на сайте или в приложении. " +
                    "Пишите свободно: это читает автор портала, а не служба поддержки.",
                color = haze, fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 8.dp))

            Text("Ваше предложение", color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
            // An edit that would exceed 4000 characters is rejected whole rather than truncated,
            // so a paste that is too long leaves the field unchanged.
            OutlinedTextField(
                value = text, onValueChange = { if (it.length <= 4000) text = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                placeholder = { Text("Опишите идею или проблему", color = haze2) },
                colors = fieldColors())
            // The counter counts untrimmed characters, while the five-character minimum is checked
            // on trimmed text.
            Text("${text.length} / 4000", color = haze2, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp))

            Text("Как с вами связаться — по желанию", color = paper, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
            OutlinedTextField(
                value = contact, onValueChange = { if (it.length <= 200) contact = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("E-mail или Telegram", color = haze2) },
                singleLine = true, colors = fieldColors())
            Text("Нужен, только если ждёте ответа.", color = haze2, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp))

            // ok only picks the button colour. For example, "  ab  " trims to 2 characters, so a
            // signed-in user sees ink2. A signed-out user always sees accent, because the tap then
            // leads to sign-in.
            val ok = text.trim().length >= 5 && !busy
            Text(
                when { busy -> "Отправляю…"; me == null -> "Войдите, чтобы отправить"; else -> "Отправить" },
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 18.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(26.dp))
                    .background(if (ok || me == null) accent else ink2)
                    .clickable {
                        // The button stays clickable even when greyed out, so every condition is
                        // checked again here.
                        if (busy) return@clickable
                        // A signed-out tap sends nothing; it clears navigation and switches
                        // currentTab to 4.
                        if (me == null) { Nav.clear(); currentTab.value = 4; return@clickable }
                        if (text.trim().length < 5) {
                            Toast.makeText(ctx, "Напишите чуть подробнее", Toast.LENGTH_SHORT).show(); return@clickable
                        }
                        // busy is set before the coroutine starts, so a second tap before it runs
                        // is already rejected and the label shows "Отправляю…".
                        busy = true
                        scope.launch {
                            // Both fields are trimmed, and an empty contact is still sent as an
                            // empty string.
                            val payload = JSONObject()
                                .put("body", text.trim())
                                .put("contact", contact.trim())
                            // runCatching also traps coroutine cancellation, so onFailure rethrows
                            // CancellationException instead of showing it as a toast. Any other
                            // error shows its message in a long toast.
                            runCatching {
                                Api.call("/api/feedback", "POST", Api.json(payload))
                            }.onSuccess { done = true
                            }.onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
                            // This runs after success or an ordinary failure, re-enabling the
                            // button. It is not reached when cancellation is rethrown.
                            busy = false
                        }
                    }
                    .padding(vertical = 14.dp))

            // The explanation of why sign-in is required appears only while no user is present.
            if (me == null) {
                Text(
                    "Предложения принимаем от вошедших — так мы сможем ответить «Ваше предложение реализовано» " +
                    "в колокольчике.", color = haze2, fontSize = 12.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 10.dp))
            }

            Text("Что уже сделано по просьбам слушателей и авторов →", color = accent, fontSize = 14.sp,
                modifier = Modifier.padding(top = 18.dp, bottom = 24.dp)
                    .clickable { Nav.open(Screen.Changes()) })
        }
    }
}

/**
 * Both input fields share this palette, so the borders switch between accent when focused and ink2
 * when not.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = paper, unfocusedTextColor = paper,
    focusedContainerColor = ink1, unfocusedContainerColor = ink1,
    cursorColor = accent, focusedBorderColor = accent, unfocusedBorderColor = ink2)
