/*
 * Keeps sound going in the background: Hub.load starts this service, and onCreate wraps
 * Hub.sessionPlayer in a MediaSession whose tap intent reopens MainActivity. Hub.init must run
 * first, because sessionPlayer is lateinit.
 */
package ru.dravitix.app.player

import android.app.PendingIntent
import android.content.Intent

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import ru.dravitix.app.ui.MainActivity

class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val s = MediaSession.Builder(this, Hub.sessionPlayer)
            .setSessionActivity(openApp)
            .build()
        addSession(s)
        session = s
    }

    /**
     * Every controller gets this one session; it is null before onCreate and after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    // При удалении задачи из недавних сервис останавливается, только если ничего не играет.
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!Hub.player.isPlaying) {
            // Hub.stop bumps gen, so any late coroutine step from Hub does nothing.
            Hub.stop()
            stopSelf()
        }
    }

    override fun onDestroy() {
        session?.release()
        session = null
        super.onDestroy()
    }
}
