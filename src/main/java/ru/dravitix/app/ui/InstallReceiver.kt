/*
 * Turns a PackageInstaller status broadcast into one of three outcomes: it launches a confirmation
 * screen, clears SelfUpdate.step, or reports a message through SelfUpdate.fail. A pending user
 * action launches the installer's own intent. Success and an aborted install reset the step to
 * null. Every other status passes a fixed prefix plus the installer's message to fail.
 */
package ru.dravitix.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, which falls through to the generic
        // failure message.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs confirmation: launch its screen from this context.
            val confirm: Intent? = when {
                // API 33 added the typed getParcelableExtra, and older releases need the
                // deprecated untyped form.
                Build.VERSION.SDK_INT >= 33 ->
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else -> @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
            }
            if (confirm == null) {
                SelfUpdate.fail("Установщик не ответил")
                return
            }
            val launched = try {
                // NEW_TASK is needed because a receiver's context is not an Activity. Any
                // Throwable from startActivity becomes a failure instead of propagating.
                ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (e: Throwable) {
                false
            }
            if (!launched) {
                SelfUpdate.fail("Не удалось открыть установку")
            }
            return
        }
        if (status == PackageInstaller.STATUS_SUCCESS) { SelfUpdate.step.value = null; return }
        // An aborted install only clears the step.
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) { SelfUpdate.step.value = null; return }
        val why = when (status) {
            PackageInstaller.STATUS_FAILURE_CONFLICT -> "Эта версия не ставится поверх вашей. "
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "Эта версия не ставится поверх вашей. "
            PackageInstaller.STATUS_FAILURE_STORAGE -> "Не хватает места на телефоне. "
            else -> ""
        }
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Установка не удалась"
        SelfUpdate.fail(why + msg)
    }
}
