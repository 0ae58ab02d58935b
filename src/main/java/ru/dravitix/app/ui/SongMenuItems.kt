/*
 * Emits the entries of a track's action dropdown. The first shows the track sheet, and the second
 * opens the track page in a browser. The third appears only for a signed-in user viewing a track
 * not marked as their own, and it requests the report dialog. Each entry first sets menu to false
 * so the dropdown closes before its action runs. The report entry only flips reportOpen, leaving
 * the dialog to whatever observes that state. As a ColumnScope extension, it fits inside a
 * Material3 DropdownMenu content lambda.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import ru.dravitix.app.R
import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.Track

/** Пункты выпадающего меню действий трека. */
@Composable
internal fun ColumnScope.SongMenuItems(
  j: JSONObject,
  ctx: Context,
  id: Int,
  menu: MutableState<Boolean>,
  me: State<Me?>,
  reportOpen: MutableState<Boolean>,
) {
  // The Track is built from j when the entry is clicked, not during composition.
  DropdownMenuItem(
    onClick = {
      menu.value = false
      TrackSheet.show(Track.from(j))
    },
    text = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has a null content description; the label beside it carries the meaning.
        Icon(Icons.Outlined.Share, null, modifier = Modifier.size(18.dp), tint = colorResource(R.color.muted))
        Spacer(Modifier.width(10.dp))
        ALabel(Strings.open)
      }
    },
  )

  // The link is built from the id parameter, not from any field of j.
  DropdownMenuItem(
    onClick = {
      menu.value = false
      ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://tracks.example/t/$id")))
    },
    text = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, modifier = Modifier.size(18.dp), tint = colorResource(R.color.muted))
        Spacer(Modifier.width(10.dp))
        ALabel("Открыть в браузере")
      }
    },
  )

  // A missing mine key counts as false, so the entry shows for any signed-in user unless j
  // explicitly marks the track as theirs.
  if (me.value != null && !j.optBoolean("mine")) DropdownMenuItem(
    onClick = {
      menu.value = false
      reportOpen.value = true
    },
    text = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Shield, null, modifier = Modifier.size(18.dp), tint = colorResource(R.color.muted))
        Spacer(Modifier.width(10.dp))
        ALabel(Strings.report)
      }
    },
  )
}
