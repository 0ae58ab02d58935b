/*
 * Renders an event's text body inside a lazy list item, splitting it on blank lines and styling
 * each block as a heading or a plain paragraph.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex
import kotlin.text.RegexOption

// Shows the body as paragraphs of simple markdown: "#" lines become bold headings,
// quote markers and "**" are stripped, "-" list items get a bullet.
@Composable
fun LazyItemScope.EventBodyItem(body: String) {
    Column(
        Modifier.padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A separator line may contain whitespace, so "a\n  \nb" yields two blocks, which trimming
        // reduces to "a" and "b".
        body.split(Regex("\n\\s*\n")).forEach { blk ->
            val tt = blk.trim()
            // The heading check runs on the trimmed block before any marker is stripped, so "##
            // Title" renders bold.
            val isH = tt.startsWith("#")
            // The "#" rule matches only at the block start, while the ">" and "-" rules apply to
            // every line through MULTILINE, so "- x\n- y" becomes "• x\n• y".
            val clean = tt.replace(Regex("^#+\\s*"), "").replace(Regex("^>\\s*", RegexOption.MULTILINE), "")
                            .replace(Regex("^-\\s+", RegexOption.MULTILINE), "• ").replace("**", "")
            Text(
                clean,
                color = paper,
                fontSize = if (isH) 17.sp else 15.sp,
                fontWeight = if (isH) FontWeight.Bold else FontWeight.Normal,
                lineHeight = 22.sp
            )
        }
    }
}
