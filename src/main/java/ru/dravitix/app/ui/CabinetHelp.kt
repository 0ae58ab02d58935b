/*
 * Shows a scrollable modal bottom sheet of help text for one of two cabinets. The author flag
 * picks one of two blocks of six sections. Both blocks end with a shared notifications section.
 * HelpItem renders each section as a bold title over smaller body text. The sheet never closes
 * itself: dismissing it only calls onClose, and the caller must then stop showing CabinetHelp.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Справка обоих кабинетов.
@Composable
internal fun CabinetHelp(author: Boolean, onClose: () -> Unit) {
    // A swipe down or a tap outside triggers onDismissRequest, which only forwards to onClose;
    // visibility stays owned by the caller.
    ModalBottomSheet(onDismissRequest = onClose, containerColor = ink1) {
        // rememberScrollState keeps the scroll offset across recompositions, and vertical
        // scrolling lets all seven items fit in any sheet height.
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 30.dp)
        ) {
        Text("Справка", color = paper, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        // When author is true, the six items cover adding songs, weekly stats, the coin, labels
        // and song editing. When it is false, the six items cover the listener's likes, playlists,
        // offline copies and digest, and end with how to become an author.
        if (author) {
            HelpItem("Кабинет автора и кабинет меломана",
                "Переключатель сверху «Автор | Меломан»: в кабинете автора — ваши песни и их статистика, в кабинете меломана — то, что вы слушаете сами.")
            HelpItem("Добавить песню",
                "В Suno: ⋯ у песни → Share → Copy link, вставьте ссылку. Песня должна быть опубликована под вашим подтверждённым профилем. Затем загрузите файл песни — скачанный кнопкой Download в Suno: без своего файла песня не звучит на портале.")
            HelpItem("Ваша неделя",
                "Последние 7 дней: прослушивания (рядом — разница с прошлой неделей), слушатели, сколько раз дослушали, голоса, комментарии, сколько раз песню пробовали в сканере, места в чарте недели и новые AI-разборы.")
            HelpItem("🪙 Монетка",
                "Раз в сутки бросьте монетку на свою песню: орёл — песня неделю в гарантированном эфире радио. Решки копятся: каждая 30-я меняется на орла. Бросить можно песню со своим файлом, в каталоге и не стоящую уже в эфире.")
            HelpItem("Метки у песен",
                "🎙 В эфире до … — выиграла монетку. 🔗 По ссылке — песни нет в каталоге, эфире и чарте, страница открывается по ссылке. Нет файла — песня не звучит, загрузите файл. (!) — ненормативная лексика. 💳 Подписка Suno — песня сделана на платном тарифе, её можно использовать коммерчески; без подписки — только личное использование.")
            HelpItem("Песня",
                "Нажмите на песню: файл, обложка (кадрирование 3:4), название, жанр и стили, текст, альбом, «в каталоге / по ссылке», разрешение слушать офлайн, «поделиться» и удаление.")
        } else {
            HelpItem("Кабинет меломана",
                "Ваши цифры: сколько песен отметили «Мне нравится», сколько плейлистов, сколько песен послушали и сколько раз дослушали до конца. Считается то, что вы слушали под своим входом.")
            HelpItem("Мне нравится",
                "Нажимайте ♥ в плеере или ⋮ у песни → «Мне нравится» — песня появится здесь. Отметка — это ещё и голос песне в чартах.")
            HelpItem("Плейлисты",
                "Соберите свои подборки: ⋮ у песни → «В плейлист…». Там же можно сразу создать новый.")
            HelpItem("Офлайн",
                "Сохранённые песни играют без интернета: ⋮ у песни → «Сохранить офлайн» или плашка над «Мне нравится» и плейлистом. Если автор снимет песню или запретит офлайн, копия сотрётся при следующем запуске с сетью.")
            HelpItem("Сводка недели",
                "Каждый понедельник — ваша неделя, песни недели по слушателям и новые песни портала.")
            HelpItem("Стать автором",
                "Пишете песни в Suno? Подтвердите профиль кодом в About — и публикуйте свои песни: эфир, чарт, AI-разбор, статистика.")
        }
        // Sits outside the if/else, so both cabinets show this item last.
        HelpItem("🔔 Колокольчик",
            "Всё новое в одном месте: упоминания в чате, вызовы на батл, сводка недели, «Вашим песням радуются» и новости портала.")
        }
    }
}

/**
 * Emits two Text nodes straight into the caller's layout with no wrapper, so it relies on being
 * called inside a Column like the one above to stack them.
 */
@Composable
private fun HelpItem(title: String, text: String) {
    // The 18 dp top padding separates each item from the previous one, while the body's 4 dp keeps
    // the body visually tied to its title.
    Text(title, color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 18.dp))
    Text(text, color = haze, fontSize = 14.sp, lineHeight = 21.sp,
        modifier = Modifier.padding(top = 4.dp))
}
