// Stand-in for the Yandex sign-in SDK (com.yandex.android:authsdk), which no registry here serves.
// Only the members ui/Cabinet.kt uses. It shows no Yandex screen: the contract answers at once with
// a token of this device's stand-in Yandex account ("standin:<id>"), which stubs/site accepts at
// /api/auth/yandex/token.
package com.yandex.authsdk

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import java.util.UUID

class YandexAuthOptions(val context: Context)

class YandexAuthLoginOptions

class YandexAuthToken(val value: String, val expiresIn: Long)

class YandexAuthException(message: String) : Exception(message)

sealed class YandexAuthResult {
    class Success(val token: YandexAuthToken) : YandexAuthResult()
    class Failure(val exception: YandexAuthException) : YandexAuthResult()
    object Cancelled : YandexAuthResult()
}

class YandexAuthSdk private constructor(private val options: YandexAuthOptions) {

    val contract: ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> =
        object : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
            override fun createIntent(context: Context, input: YandexAuthLoginOptions) =
                Intent("com.yandex.authsdk.STANDIN")

            override fun getSynchronousResult(context: Context, input: YandexAuthLoginOptions) =
                SynchronousResult<YandexAuthResult>(YandexAuthResult.Success(YandexAuthToken(token(), 31_536_000)))

            override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult = YandexAuthResult.Cancelled
        }

    /** One stand-in account a device, kept in the SDK's own preferences. */
    private fun token(): String {
        val prefs = options.context.getSharedPreferences("yandex_authsdk", Context.MODE_PRIVATE)
        val id = prefs.getString("account", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("account", it).apply()
        }
        return "standin:$id"
    }

    companion object {
        fun create(options: YandexAuthOptions) = YandexAuthSdk(options)
    }
}
