/*
 * Shows a text button that clears the dialog and runs myTrackScreenAct with a block that deletes
 * track id through Author and then navigates back.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.net.Author

class DeleteTrackButton(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val id: Int,
    private val dialog: MutableState<String?>,
    private val busy: MutableState<String?>,
) {
@Composable
fun AuthorCabButtons() {
        // The click lambda is remembered per scope, ctx and id, and is rebuilt only when one of
        // them changes.
        TextButton(remember(scope, ctx, id) {
                {
                    dialog.value = null
                    myTrackScreenAct(scope, busy, ctx, "Удаляем…", "Песня удалена", {
                            // If delete throws, Nav.back is never reached.
                            Author.delete(id)
                            Nav.back()
                        })
                }
            }, content = authorCabSingletonLambda())
    }
}
