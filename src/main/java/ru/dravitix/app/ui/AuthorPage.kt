package ru.dravitix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str
import ru.dravitix.app.player.Hub

/** Страница автора (GET /api/authors/{handle}); null — ещё грузится. */
@Composable
private fun authorPage(handle: String, err: (String?) -> Unit): JSONObject? {
    val saved by TextEdit.saved.collectAsState()
    var a by remember(handle) { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(handle, saved) {
        runCatching { Api.call("/api/authors/" + Uri.encode(handle.removePrefix("@"))) }
            .onSuccess { a = it }.onFailure { err(it.message) }
    }
    return a
}

private fun tracksOf(a: JSONObject): List<Track> = objs(a.optJSONArray("tracks")).map { Track.from(it) }

/** Чужая (или своя) страница автора: песни, альбомы, ссылки, чат, заказ, донат. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AuthorScreen(handle: String) {
    val ctx = LocalContext.current
    val me = Session.me.collectAsState()
    val hub by Hub.state.collectAsState()
    var err by remember(handle) { mutableStateOf<String?>(null) }
    val a = authorPage(handle) { err = it }
    val name = a?.str("name")?.ifBlank { null } ?: "@$handle"
    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar(name)
        if (a == null) { Loading(err); return@Column }
        val tracks = tracksOf(a)
        val albums = objs(a.optJSONArray("albums")).map { it.str("name") }
        val byAlbum = tracks.filter { it.album.isNotBlank() }.groupBy { it.album }
        val own = me.value?.id == a.optInt("uid")
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(a.str("avatar").abs(), null, Modifier.size(64.dp).clip(CircleShape).background(ink2),
                            contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(14.dp))
                        Column {
                            Text(name, color = paper, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            Text(objs(a.optJSONArray("profiles")).joinToString(" · ") { "@" + it.str("handle") },
                                color = haze2, fontSize = 13.sp)
                            Text(plural(tracks.size, "песня", "песни", "песен"), color = haze2, fontSize = 13.sp)
                        }
                    }
                    val socs = objs(a.optJSONArray("socials"))
                    if (socs.isNotEmpty()) FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        with(SocialTagsContent(socs) { url ->
                            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                        }) { invoke() }
                    }
                    FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        with(AuthorActions(a, name, handle, ctx, a.optBoolean("can_order") && !own, tracks, me)) { invoke() }
                    }
                    DonateBlock(donateLinks(a.optJSONArray("donate")), a.optInt("uid"), modifier = Modifier.padding(top = 14.dp))
                    AboutBlock("Об авторе", a.str("about"), own, "+ рассказать о себе",
                        "Пара слов о себе — её увидят все на вашей странице.") { Nav.open(Screen.EditText("about")) }
                }
            }
            if (albums.isNotEmpty()) item {
                Text("Альбомы", color = paper, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 16.dp, top = 22.dp, bottom = 8.dp))
                val names = albums.filter { it in byAlbum }
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(names.size) { i -> with(AuthorAlbumItemContent(names, byAlbum, handle.removePrefix("@"))) { invoke(i) } }
                }
            }
            item {
                Text("Песни", color = paper, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 16.dp, top = 22.dp, bottom = 4.dp))
            }
            items(tracks.size) { i ->
                TrackRow(tracks[i], i + 1, hub.track?.id == tracks[i].id) { Hub.playQueue(name, tracks, i) }
            }
        }
    }
}

/** Альбом автора: песни по порядку альбома. */
@Composable
fun AlbumScreen(handle: String, name: String) {
    val hub by Hub.state.collectAsState()
    var err by remember(handle) { mutableStateOf<String?>(null) }
    val a = authorPage(handle) { err = it }
    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar(name)
        if (a == null) { Loading(err); return@Column }
        val tracks = tracksOf(a).filter { it.album == name }.sortedWith(compareBy({ it.albumPos ?: Int.MAX_VALUE }, { it.createdAt }))
        val cover = objs(a.optJSONArray("albums")).firstOrNull { it.str("name") == name }?.str("cover")?.abs()
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(cover ?: tracks.firstOrNull()?.cover, null, Modifier.size(120.dp).clip(RoundedCornerShape(12.dp))
                        .background(ink2), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(name, color = paper, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(a.str("name"), color = accent, fontSize = 14.sp, modifier = Modifier.clickableNoRipple { Nav.author(handle) })
                        Text(plural(tracks.size, "песня", "песни", "песен"), color = haze2, fontSize = 13.sp)
                        if (tracks.isNotEmpty()) BigButton(Icons.Filled.PlayArrow, "Слушать", Modifier.padding(top = 8.dp)) {
                            Hub.playQueue(name, tracks, 0)
                        }
                    }
                }
            }
            items(tracks.size) { i -> TrackRow(tracks[i], i + 1, hub.track?.id == tracks[i].id) { Hub.playQueue(name, tracks, i) } }
        }
    }
}
