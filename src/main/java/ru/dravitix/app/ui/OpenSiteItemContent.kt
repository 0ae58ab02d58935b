/*
 * Item that shows a link to the event's "/e/" path, handed to openSite with the context.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Link that opens the event on the website.
internal class OpenSiteItemContent(
    private val ctx: Context,
    private val id: Int,
) {
     /**
      * The top padding sits outside clickable, so that gap cannot be tapped, and the inner 6dp
      * padding enlarges the tappable area.
      */
     @Composable
     operator fun invoke(scope: LazyItemScope) { Text("Открыть на сайте",color = haze, fontSize = 13.sp, modifier = Modifier.padding(top = 18.dp)
                                    .clickable { openSite(ctx, "/e/" + id) }.padding(6.dp)) ; 
    }
}
