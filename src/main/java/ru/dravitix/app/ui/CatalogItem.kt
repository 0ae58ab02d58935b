/*
 * Catalog-visibility row for one of the user's tracks, whose tap branches on m.unlisted. An
 * unlisted track opens the release dialog through the shared releaseAfter and dialog states. A
 * listed track is hidden at once: Author.setUnlisted(id, true) runs through myTrackScreenAct with
 * a progress text and a success text.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.MyTrack

/** В основном каталоге (публичный/скрытый) — тумблер. */
@Composable
internal fun LazyItemScope.CatalogItem(
    m: MyTrack, scope: CoroutineScope, ctx: Context, id: Int,
    releaseAfter: MutableState<Boolean>, dialog: MutableState<String?>, busy: MutableState<String?>
) {
    val unlisted = m.unlisted
    val sub = if (unlisted) "сейчас «только по ссылке»" else "видна всем, может попасть в эфир"
    // Публикация — через окно релиза (releaseAfter=false).
    // Скрыть — сразу, одним касанием.
    val onClick = remember(m, scope, ctx, id) {
        {
            // m.unlisted is read at tap time. Because m is a remember key, a new track object
            // rebuilds this handler, so the branch matches the current value.
            if (m.unlisted) { releaseAfter.value = false; dialog.value = "release" }
            else {
                myTrackScreenAct(scope, busy, ctx, "Убираем из каталога…", "Песня «только по ссылке»") { Author.setUnlisted(id, true) }
                // Makes the else branch return Unit, matching the onClick type.
                Unit
            }
        }
    }
    Setting(Icons.Filled.Public, "В каталоге", sub, onClick = onClick)
}
