/*
 * Lets a floating button scroll the list on screen back to the top. A list registers its
 * LazyListState in the shared ToTop flow through rememberToTopList while it is in composition.
 * ToTopButton collects that flow and shows itself only once the registered list is scrolled past
 * index 4.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Текущий список, который можно прокрутить наверх; null — списка нет. */
object ToTop { val list = MutableStateFlow<LazyListState?>(null) }

@Composable
fun rememberToTopList(): LazyListState {
    val list = rememberLazyListState()
    DisposableEffect(list) {
        ToTop.list.value = list
        // The identity check stops this disposal from clearing a newer list that registered before
        // this one was disposed.
        onDispose { if (ToTop.list.value === list) ToTop.list.value = null }
    }
    return list
}

/** Плавающая кнопка «Наверх» — появляется, когда список прокручен дальше 5-го элемента.
 *  Круглая, цвет — `ink2`. */
@Composable
fun ToTopButton() {
    // With no list registered, the button renders nothing.
    val list = ToTop.list.collectAsState().value ?: return
    // derivedStateOf recomposes the button only when the boolean flips, not on every scroll
    // offset. Keying on list rebuilds it for a newly registered list.
    val visible by remember(list) { derivedStateOf { list.firstVisibleItemIndex > 4 } }
    if (!visible) return
    val scope = rememberCoroutineScope()
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(ink2)
            .clickable {
                // Index 31 or more jumps straight to the top, while index 5 to 30 animates there.
                scope.launch {
                    // издалека прыгаем сразу, вблизи — плавно
                    if (list.firstVisibleItemIndex > 30) list.scrollToItem(0) else list.animateScrollToItem(0)
                }
            },
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Наверх", Modifier.size(28.dp), tint = paper) }
}
