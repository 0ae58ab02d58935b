/*
 * Picks each pager page's content by index: page 0 shows AuthorHome, every other index shows
 * MeloScreen(false).
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable

private object CabinetPagerLambda { @Composable operator fun invoke(scope: PagerScope, page: Int) {
            if (page == 0) AuthorHome() else MeloScreen(false)
        } }
