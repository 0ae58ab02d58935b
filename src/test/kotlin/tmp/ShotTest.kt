package tmp
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.dravitix.app.SiteServer
import ru.dravitix.app.auth.Session
import ru.dravitix.app.chat.*
import ru.dravitix.app.net.Api
import ru.dravitix.app.ui.*
@RunWith(AndroidJUnit4::class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w400dp-h800dp-xhdpi")
class ShotTest {
    @get:Rule val ui = createAndroidComposeRule<ComponentActivity>()
    fun shot(name: String) {
        val view = ui.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        ui.runOnUiThread { view.draw(Canvas(bmp)) }
        File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun t() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        SiteServer.ensure(); Api.init(ctx); Chat.init(ctx); ChatSounds.init(ctx)
        val n = System.nanoTime()
        fun asUser(e: String) = runBlocking { Session.emailStart(e); Session.exchange(SiteServer.mailCode(e)) }
        asUser("shot-b-$n@ex.example")
        runBlocking { Chat.send("Всем привет! Кто слушает эфир? https://app.example/t/101"); Chat.send("Второе сообщение подряд") ; Chat.createPoll("Что дальше?", listOf("Рок", "Поп", "Джаз"), null, 1) }
        asUser("shot-a-$n@ex.example")
        runBlocking { Chat.poll(); val m = Chat.state.value.messages.first { it.body.startsWith("Всем") }; Chat.send("@shot-b-$n я слушаю", m.id); Chat.react(m, 1) }
        ui.setContent { DravitixTheme { ChatScreen(); ZoomHost() } }
        ui.waitUntil(8000) { ui.onAllNodesWithText("я слушаю", substring = true).fetchSemanticsNodes().isNotEmpty() }
        ui.waitForIdle()
        shot("chat1")
    }
}
