package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.dravitix.app.net.Track

private fun shareTrack(context: Context, track: Track) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // Shared text is "title — author" and then a link built from the track id on its own line.
        putExtra(Intent.EXTRA_TEXT, "${track.title} — ${track.author}\nhttps://share.example/t/${track.id}")
    }
    // Wrapping in a chooser shows the app picker on every share.
    context.startActivity(Intent.createChooser(intent, "Поделиться"))
}

private fun openDonation(context: Context, json: JSONObject, track: Track) {
    DonCache.open(context, json, track.userId, track.id, "app")
}

/** Side action button: a glyph or an icon, with an optional mono label below. */
@Composable
private fun SideBtn(vector: ImageVector?, tint: Color, label: String?, glyph: String? = null, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .width(48.dp)
            .clip(shape)
            .background(Color.Black.copy(alpha = 0.35f))
            .border(1.dp, Color.White.copy(alpha = 0.16f), shape)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A glyph takes precedence over the vector, and with neither set only the label shows.
        // Both glyph and icon use 22dp so buttons line up.
        if (glyph != null) Text(glyph, fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.size(22.dp))
        else if (vector != null) Icon(vector, null, tint = tint, modifier = Modifier.size(22.dp))
        if (label != null) Text(label, color = Paper, fontFamily = mono, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

private fun fmtTime(ms: Long): String {
    // Negative positions clamp to 0:00. Minutes never roll into hours, so 125400 ms gives "2:05"
    // and 3725000 ms gives "62:05".
    val s = (ms.coerceAtLeast(0L)) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
