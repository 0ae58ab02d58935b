/*
 * Draws the lazy-list entry at index i as a column 54dp wide, with a 40dp avatar on top and the
 * person's name below. A green dot marks people who are online. The column and the avatar each
 * have their own no-ripple click handler, and both are built from the same person.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.chat.Person

internal class PersonItemContent(
    private val items: List<Person>,
    private val onPerson: (Person) -> Unit,
    private val onMention: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // The list is indexed directly, so i must be within the bounds of items; an index out of
        // range throws.
        val p = items[i]
        Column(
            Modifier.width(54.dp).clickableNoRipple(ChatHeaderPersonClick(onPerson, p)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The avatar box has its own click modifier, ChatHeaderPersonMenu, which also gets
            // onMention. The outer column uses ChatHeaderPersonClick.
            Box(Modifier.clickableNoRipple(ChatHeaderPersonMenu(p, onPerson, onMention)), contentAlignment = Alignment.TopStart) {
                Avatar(p.avatar, p.name, p.id, 40.dp)
                // Online indicator in the avatar's bottom-end corner
                if (p.online) {
                    // The padding sits between two clips. The 12dp ink1 circle forms a 2dp ring,
                    // and inside it an 8dp circle (12 − 2 × 2) is filled green.
                    Box(
                        Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape).background(ink1).padding(2.dp)
                            .clip(CircleShape).background(Color(0xFF4ADE80))
                    )
                }
            }
            // Names of online people use paper and the others haze2. A long name is cut to one
            // line with an ellipsis inside the 54dp column.
            Text(
                p.name, color = if (p.online) paper else haze2, fontSize = 10.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }
}
