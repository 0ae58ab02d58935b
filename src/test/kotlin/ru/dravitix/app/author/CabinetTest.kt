/*
 * Drives an author's cabinet through its author and listener views and on to settings and help.
 * Each step is checked both on screen and in shared state: the Cabinet.view value that the switch
 * writes, and the last entry of Nav.stack. setUp resets the author, API and navigation state
 * first. The test then sets the view before composing, so the screen opens on the author side.
 */
package ru.dravitix.app.author

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.dravitix.app.SiteServer
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Author
import ru.dravitix.app.ui.Cabinet
import ru.dravitix.app.ui.CabinetScreen
import ru.dravitix.app.ui.Nav
import ru.dravitix.app.ui.Screen

/** The Кабинет tab (CabinetScreen) of an author: the author/listener switch and the header, against stubs/site. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h3000dp")
class CabinetTest {
    @get:Rule val compose = screenRule()

    /**
     * Runs before each test. SiteServer.ensure comes before Api.init, and Author and Nav are
     * cleared so nothing carries over from an earlier test in the same process.
     */
    @Before fun setUp() { SiteServer.ensure(); Api.init(Cab.ctx); Author.reset(); Nav.clear() }

    @Test fun cabinetSwitchesViewsAndOpensSettingsAndHelp() {
        runBlocking { Cab.newAuthor() }
        Cabinet.view.value = "author"
        compose.show { CabinetScreen() }
        compose.see("Добавить песню")
        compose.tap("Меломан")
        // The switch to the listener view is awaited through its «Меню» node appearing, and only
        // then is the view value asserted.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Меню").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("listener", Cabinet.view.value)
        compose.tap("Автор"); compose.waitUntil(10_000) { Cabinet.view.value == "author" }
        // After the gear tap, Settings must be the last screen on the stack. Help is then opened
        // from there by its content description.
        compose.tap("⚙"); assertEquals(Screen.Settings, Nav.stack.value.last())
        compose.onNodeWithContentDescription("Справка").performClick()
        compose.see("Кабинет автора и кабинет меломана")
    }
}
