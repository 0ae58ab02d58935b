package ru.dravitix.app.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.dravitix.app.auth.Session

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)   // уведомления
        }
        setContent { DravitixApp() }
        handleLink(intent)   // приложение могли открыть по ссылке
        lifecycleScope.launch { Session.refresh() }   // тихо обновить сессию
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    /**
     * Registered as a property so it exists before the activity starts, which lets onCreate launch
     * it.
     */
    private val askNotify = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* результат не используется */ }

    /** Ссылка вида  dravitix://auth?code=XYZ  → обменяем code на сессию. */
    private fun handleLink(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "dravitix" || data.host != "auth") return
        // onCreate runs again with the same intent after recreation, so clearing data keeps the
        // link from being handled twice.
        intent.data = null   // обработали — повторно эту ссылку не обрабатываем

        // Set before checking code, so used or expired links also switch the tab.
        currentTab.value = 4
        val code = data.getQueryParameter("code")
        if (!code.isNullOrBlank()) {
          lifecycleScope.launch {
            runCatching { Session.exchange(code) }
              .onSuccess { Toast.makeText(this@MainActivity, "Вы вошли", Toast.LENGTH_SHORT).show() }
              .onFailure { Toast.makeText(this@MainActivity, it.message, Toast.LENGTH_LONG).show() }
          }
          return
        }
        // Кода нет: подсказываем, что ссылка уже использована или устарела.
        val st = data.getQueryParameter("st")
        // Any st other than "used", including a missing one, is reported as expired.
        val note = if (st == "used") "По этой ссылке уже вошли" else "Ссылка устарела — запросите новую"
        Toast.makeText(this, note, Toast.LENGTH_LONG).show()
    }
}
