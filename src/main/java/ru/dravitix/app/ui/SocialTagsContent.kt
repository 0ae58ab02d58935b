package ru.dravitix.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import org.json.JSONObject
import ru.dravitix.app.net.str

// Теги соцсетей автора: по клику url тега передаётся в [open].
internal class SocialTagsContent(private val socs: List<JSONObject>, private val open: (String) -> Unit) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // Tags follow the order of socs, and each click passes that entry's own url to open.
        socs.forEach { s ->
            Tag(s.str("label"), onClick = { open(s.str("url")) })
        }
    }
}
