/*
 * Fetches the portal's author list from the server and renders it as a ranked, scrollable list.
 * AuthorsScreen keeps the selected sort key, the last JSON response and an error message in
 * remembered state. Changing the key restarts the LaunchedEffect, which refetches and replaces the
 * data. The response's "sorts" array builds the chips that set that key. Each entry of "authors"
 * goes, with its 1-based position, to AuthorRow, which opens the author page on tap.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

/* ============================ Авторы ============================
   Список авторов портала с сортировкой, варианты которой приходят с сервера.
   Тап по автору — страница автора. */
@Composable fun AuthorsScreen() {
    // The key is used both as the query parameter and to mark which chip is selected, so it must
    // match the "key" values the server sends in "sorts".
    var sort by remember { mutableStateOf("plays") }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keyed on sort, so each chip tap cancels a pending request and starts a new one. The old data
    // is not cleared, so the previous list stays visible until the new response arrives.
    LaunchedEffect(sort) {
        err = null
        // The error text appears only while data is null, so a failed refetch after a successful
        // load leaves the previous list on screen.
        runCatching { data = Api.call("/api/authors-all?sort=$sort") }.onFailure { err = it.message }
    }
    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar("Авторы")
        // The delegated state is copied into a local so the null check smart-casts it for the rest
        // of the block.
        val d = data
        if (d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val e = err
                if (e != null) Text(e, color = haze) else CircularProgressIndicator(color = accent)
            }
            // This ends only the Column content lambda, so the list is not built until a response
            // exists.
            return@Column
        }
        // A missing "authors" or "sorts" array becomes an empty list rather than an error.
        val authors = d.optJSONArray("authors")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
        val sorts = d.optJSONArray("sorts")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp)) {
            item {
                // optInt counts an author without "tracks" as 0, so the header total only sums the
                // values that are present.
                val total = authors.sumOf { it.optInt("tracks") }
                Text(
                    "${plural(authors.size, "автор", "автора", "авторов")}, ${plural(total, "песня", "песни", "песен")} в общем доступе",
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 10.dp), color = haze, fontSize = 14.sp
                )
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
                ) {
                    for (s in sorts) {
                        val k = s.str("key")
                        // k is captured per chip, so a tap sets sort to that chip's key, which
                        // re-triggers the LaunchedEffect.
                        Chip(s.str("label"), k == sort, onClick = { sort = k })
                    }
                }
                Spacer(Modifier.size(8.dp))
            }
            // Handles serve as item keys, so they must be unique because LazyColumn rejects
            // duplicate keys. The rank comes from a linear indexOf on the same list, so the third
            // author is shown as 3.
            items(authors, key = { it.str("handle") }) { a ->
                AuthorRow(authors.indexOf(a) + 1, a)
            }
            // new_days falls back to 14 when the response omits it.
            item {
                Text(
                    "▶ — прослушивания на портале, ♥ — голоса слушателей. «Новый автор» — на портале меньше ${d.optInt("new_days", 14)} дней.",
                    Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp), color = haze2, fontSize = 12.sp, lineHeight = 17.sp
                )
            }
        }
    }
}

/**
 * Draws one author: rank, avatar or initial, name with an optional badge, genres, and track, play
 * and vote counts. A tap on the row passes the handle to Nav.author.
 */
@Composable private fun AuthorRow(rank: Int, a: JSONObject) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { Nav.author(a.str("handle")) }
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$rank", Modifier.width(26.dp), color = haze2, fontSize = 13.sp)
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(ink2),
            contentAlignment = Alignment.Center
        ) {
            // When abs() yields null, the circle shows the name's first letter in upper case
            // instead of an image.
            val av = a.str("avatar").abs()
            if (av != null) {
                AsyncImage(model = av, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(a.str("name").take(1).uppercase(), color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives this column all the width left after the rank, avatar and counts, so a
        // long name is ellipsized rather than pushing the counts off the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    a.str("name"),
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = paper,
                    modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                // The badge appears only when the server sends "new" as true, because optBoolean
                // returns false when the field is missing.
                if (a.optBoolean("new")) {
                    Text(
                        "Новый",
                        Modifier
                            .padding(start = 6.dp)
                            .clip(RoundedCornerShape(50))
                            .background(accent.copy(alpha = 0.18f))
                            .padding(horizontal = 7.dp, vertical = 1.dp),
                        color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
            // Without a "genres" array, or with an empty one, the genre line is left out entirely.
            val genres = a.optJSONArray("genres")?.let { g -> (0 until g.length()).map { g.getString(it) } } ?: emptyList()
            if (genres.isNotEmpty()) {
                Text(
                    genres.joinToString(", "),
                    color = haze2, fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(plural(a.optInt("tracks"), "песня", "песни", "песен"), color = paper, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // optInt shows a missing count as 0.
            Text("${a.optInt("plays")} ▶  ${a.optInt("votes")} ♥", color = haze2, fontSize = 12.sp)
        }
    }
}
