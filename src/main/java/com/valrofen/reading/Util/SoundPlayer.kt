/*
 * Manages two media players through one shared instance: one plays a URL at once, and the other is
 * loaded ahead, started together with a foreground AudioPlaybackService, and reports when playback
 * ends. init must run first, because until then both players are null and every player method
 * returns without doing anything. For the second player, call preparePlayer, then
 * playWithCallback, then pauseWithCallback or stopPlayer.
 */
package com.valrofen.reading.Util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class SoundPlayer {
    companion object {
        val shared = SoundPlayer()
    }

    private lateinit var appContext: Context
    private var player: ExoPlayer? = null
    private var playerWithCallBack: ExoPlayer? = null
    var onPlayBackStateChangedToEnded: (() -> Unit)? = null
    var onIsPlayingChanged: ((Boolean) -> Unit)? = null
    fun init(context: Context) {
        appContext = context.applicationContext
        player = ExoPlayer.Builder(context).build()
        playerWithCallBack = ExoPlayer.Builder(context).build()

        playerWithCallBackAddListener()

    }

    private fun playerWithCallBackAddListener() {
        playerWithCallBack?.addListener(object : Player.Listener{
            override fun onPlaybackStateChanged(state: Int) {
                when(state){
                    Player.STATE_ENDED -> {
                        // Runs on each change into the ended state, calling the handler set
                        // through setPlayerCallBack, or doing nothing if no handler is set.
                        onPlayBackStateChangedToEnded?.let { it() }
                    }
                    Player.STATE_IDLE ->{println("播放中途失败，请关注")}

                }
            }
        })
    }

    /*
    play - 嵌入播放器开始播放
     */
    fun play(url: String){
        val player = player?:return
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
    }
    /*
    playWithCallback - 带有回调并且在通知栏开始播放
     */
    fun playWithCallback(){
        playerWithCallBack?.let {
            // Does nothing while the player is idle, which is the case before preparePlayer runs
            // and after stopPlayer.
            if (it.playbackState != Player.STATE_IDLE){
                val intent = Intent(appContext, AudioPlaybackService::class.java)
                ContextCompat.startForegroundService(appContext, intent)
                it.play()
            }
        }
    }
    fun pauseWithCallback(){
        val callBackPlayer = playerWithCallBack?:return
        callBackPlayer.pause()
    }
    fun preparePlayer(url: String){
        val player = playerWithCallBack?:return
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        player.setMediaItem(mediaItem)
        // Loads the item without starting it, so audio begins only when playWithCallback calls
        // play.
        player.playWhenReady = false
        player.prepare()
    }
    fun stopPlayer(){
        val player = playerWithCallBack?:return
        player.stop()

        val intent = Intent(appContext, AudioPlaybackService::class.java)
        appContext.stopService(intent)
    }

    fun setPlayerCallBack(onPlayBackStateChangedToEndedCallBack: () -> Unit){
        onPlayBackStateChangedToEnded = onPlayBackStateChangedToEndedCallBack
    }

    fun setPlaySpeedForPlayerWithCallBack(speed: Float){
        val player = playerWithCallBack?:return
        player.setPlaybackSpeed(speed)
    }
    /**
     * Both players are released, but the fields still hold the released instances, so init must
     * run again before the players are used.
     */
    fun release(){
        if (player != null){
            player!!.release()
        }
        if (playerWithCallBack != null){
            playerWithCallBack!!.release()
        }
    }
}
