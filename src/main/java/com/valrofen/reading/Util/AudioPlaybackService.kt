/*
 * Keeps read-aloud playback running as a foreground service. onCreate registers a low-importance
 * notification channel. Each start command then posts a notification on that channel and moves the
 * service to the foreground.
 */
package com.valrofen.reading.Util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.valrofen.reading.R

class AudioPlaybackService : Service() {

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            "audio_channel",
            "朗读播放",
            NotificationManager.IMPORTANCE_LOW
        )
        // The channel has to exist before onStartCommand builds notifications on "audio_channel".
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification: Notification = NotificationCompat.Builder(this, "audio_channel")
            .setContentTitle("正在朗读")
            .setSmallIcon(R.drawable.little_fox)
            .build()

        startForeground(1, notification)
        // Asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    /**
     * Binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
