/*
 * Renders the cover-art settings row: the subtitle shows whether the cover is the user's own or
 * Suno's, and the action opens the system photo picker.
 */
package ru.dravitix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.runtime.Composable
import ru.dravitix.app.net.MyTrack

class CoverItem(
    private val track: MyTrack,
    private val pickCover: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // coverOwn only selects the wording ("own · replace" or "from Suno · replace with your
        // own"). Both cases launch the same picker with the ImageOnly filter, so videos are not
        // offered, and the result goes back through pickCover's callback.
        Setting(
            Icons.Filled.Image,
            "Обложка",
            if (track.coverOwn) "своя · заменить" else "из Suno · заменить на свою"
        ) { pickCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
}
