/*
 * Loads the per-paragraph audio URLs of an article and drives the shared sound player through
 * them, exposing playback state as Compose state. init starts a background fetch whose result is
 * written to audioList and isReady on the main dispatcher. Playback commands set paragraphPlaying,
 * load that URL through preparePlayer and start the player. Once setPlayerCallback has registered
 * paragraphAudioFinishLogic, each finished clip is routed by playMode to advance, loop, rewind or
 * stop.
 */
package com.valrofen.reading.Dal.Audio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Util.SoundPlayer
import com.valrofen.reading.Util.networkJson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ArticleAudioViewModel {
    val client = OkHttpClient()
    var isReady: Boolean = false
    /**
     * The supervisor job keeps one failed launch from cancelling the scope. The fetch also catches
     * its own exceptions, so a failure is only printed and audio stays unavailable.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var audioList: List<String> = listOf() //音频列表
    var paragraphPlaying: Int by mutableIntStateOf(0) //当前播放的段落
    var soundPlayer: SoundPlayer = SoundPlayer.shared //播放器
    var isPlaying: Boolean by mutableStateOf(false) //是否正在播放
    var playMode: PlayMode by mutableStateOf(PlayMode.ArticleSingle) //播放模式
    var playSpeed: PlaySpeed by mutableStateOf(PlaySpeed.Normal) //播放速度

    fun init(articleId: Int) {  //如果没有，则没有音频功能
        fetchArticleAudioList(articleId)
    }

    private fun fetchArticleAudioList(articleID: Int) {
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                // The blocking OkHttp execute runs on the IO dispatcher. The response is closed by
                // use below, including when a bad status or an empty body throws.
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(requestDomain + "api/article/v1/article/audio?article_id=$articleID")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization","Bearer ${userSignature}")
                        .build()
                    client.newCall(request).execute()
                }

                response.use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP error: ${response.code}")
                    }
                    val responseBody = response.body?.string()
                        ?: throw IOException("Empty response")

                    val audios: ArticleAudioResponse = networkJson.decodeFromString(responseBody)

                    // The list and flag are assigned on the main dispatcher. An empty list leaves
                    // isReady false, so the audio feature stays off.
                    withContext(Dispatchers.Main) {
                        audioList = audios.audioUrlList
                        if (audioList.isNotEmpty())
                            isReady = true
                    }
                }
            } catch (e: Exception) {
                println("fetch article audio failed: ${e.message}")
            }
        }
    }

    fun isFirstParagraphPlaying(): Boolean {
        return paragraphPlaying == 0
    }

    fun isLastParagraphPlaying(): Boolean {
        // With an empty list this compares against -1, so index 0 is never reported as last.
        return paragraphPlaying == audioList.size - 1
    }

    /**
     * Until this runs, a finished clip does not reach the play-mode logic below.
     */
    fun setPlayerCallback() {
        soundPlayer.setPlayerCallBack {
            paragraphAudioFinishLogic()
        }
    }

    fun preparePlayer() {
        // An out-of-range index returns without touching the player, for example index 0 before
        // the list arrives (size 0).
        if (paragraphPlaying >= audioList.size || paragraphPlaying < 0) return
        soundPlayer.preparePlayer(audioList[paragraphPlaying])
    }

    //开始播放或暂停
    fun togglePlayPause() {
        if (isPlaying) {
            soundPlayer.pauseWithCallback()
        } else {
            soundPlayer.playWithCallback()
        }
        isPlaying = !isPlaying
    }

    fun stopPlayer() {
        soundPlayer.stopPlayer()
        isPlaying = false
    }

    fun playNext() {
        paragraphPlaying++
        preparePlayer()

        isPlaying = true
        soundPlayer.playWithCallback()
    }

    fun playPrevious() {
        paragraphPlaying--
        preparePlayer()

        isPlaying = true
        soundPlayer.playWithCallback()
    }

    fun playFromStart() {
        paragraphPlaying = 0
        preparePlayer()

        // ArticleSingle makes the finish handler walk through every paragraph and then rewind.
        playMode = PlayMode.ArticleSingle
        isPlaying = true
        soundPlayer.playWithCallback()
    }

    fun playParagraph(pIndex: Int) {
        paragraphPlaying = pIndex
        preparePlayer()

        // ParagraphSingle makes the finish handler stop after this one paragraph.
        playMode = PlayMode.ParagraphSingle
        isPlaying = true
        soundPlayer.playWithCallback()
    }

    fun modifyPlaySpeed(speed: PlaySpeed) {
        playSpeed = speed
        soundPlayer.setPlaySpeedForPlayerWithCallBack(speed.value)
    }

    fun modifyPlayMode(playMode: PlayMode) {
        this.playMode = playMode
    }

    /**
     * Runs when a clip ends. For example, with 3 clips in ArticleSingle, indexes 0 and 1 advance
     * via playNext. At 2 the index resets to 0, and that clip is prepared but not played.
     */
    private fun paragraphAudioFinishLogic() {
        when (playMode) {
            PlayMode.ArticleSingle -> {
                if (!isLastParagraphPlaying()) {
                    playNext()
                } else {
                    isPlaying = false
                    paragraphPlaying = 0
                    preparePlayer()
                }
            }

            PlayMode.ArticleLoop -> {
                if (!isLastParagraphPlaying()) {
                    playNext()
                } else {
                    // This wraps to the first paragraph and keeps playing, so isPlaying stays
                    // true.
                    paragraphPlaying = 0
                    preparePlayer()
                    soundPlayer.playWithCallback()
                }
            }

            PlayMode.ParagraphLoop -> {
                // The same index is reloaded and replayed.
                preparePlayer()
                soundPlayer.playWithCallback()
            }

            PlayMode.ParagraphSingle -> {
                isPlaying = false
                preparePlayer()
            }
        }
    }
}
