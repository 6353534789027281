/*
 * Runs a word quiz: it fetches quizzes from the server, shows them through a four-slot ring of
 * cards, and posts each answer back. Every network call builds an OkHttp request on the IO
 * dispatcher, checks the status, decodes JSON and then writes Compose state on Main. The companion
 * `shared` instance acts as a hand-off point: fetchUserQuiz fills shared.quizList, init moves that
 * list into this instance and empties shared's copy, and putAnswerCnt writes the counts back to
 * shared. Any failure is only printed, and state stays unchanged.
 */
package com.valrofen.reading.Dal.Word

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Util.networkJson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class WordQuizViewModel: IWordQuizModel {
    val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other requests running in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var isReady by mutableStateOf(false)
    var isReviewStatsReady by mutableStateOf(false)
    /**
     * This is a plain field, not Compose state, so the UI is not recomposed when it changes.
     */
    var answerCorrectCnt = 0
    var quizCnt = 0
    var todayToReviewCnt = 0
    var tmwToReviewCnt = 0

    var quizList by mutableStateOf<List<WordQuiz>>(listOf())

    /**
     * The words from excludeWords go out as the exclude_words array. On success, quizList is
     * replaced and isReady is set; on failure, neither changes.
     */
    fun fetchUserQuiz(excludeWords: List<WordQuiz>) {
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val requestBody = buildJsonObject {
                        putJsonArray("exclude_words") {
                            for (quiz in excludeWords) {
                                add(quiz.word)
                            }
                        }
                    }.toString().toRequestBody("application/json".toMediaType())
                    val request = Request.Builder()
                        .url("${requestDomain}api/word/v1/word/quiz")
                        .post(requestBody)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()
                    // execute() blocks the thread, which is why it runs inside the IO context.
                    client.newCall(request).execute()
                }

                // use() closes the response even when the checks below throw.
                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")

                    val raw = it.body?.string() ?: throw IOException("Empty response")
                    val decoded = networkJson.decodeFromString<WordQuizResponse>(raw)

                    // The Compose state fields are written on the main thread.
                    withContext(Dispatchers.Main) {
                        quizList = decoded.wordQuizList
                        isReady = true
                    }
                }

            } catch (e: Exception) {
                println("fetchUserQuizInArticle failed: ${e.message}")
            }
        }
    }

    /**
     * On success it stores the server's today and tomorrow review counts and then marks the stats
     * as ready.
     */
    fun fetchUserWordToReviewStats() {
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("${requestDomain}api/word/v1/word/study/record/stats")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()
                    client.newCall(request).execute()
                }

                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")

                    val raw = it.body?.string() ?: throw IOException("Empty response")
                    val decoded = networkJson.decodeFromString<WordToReviewStats>(raw)

                    withContext(Dispatchers.Main) {
                        todayToReviewCnt = decoded.today
                        tmwToReviewCnt = decoded.tomorrow
                        isReviewStatsReady = true
                    }
                }

            } catch (e: Exception) {
                println("fetchUserWordToReviewStats failed: ${e.message}")
            }
        }
    }

    /**
     * The local count goes up before the request is sent, so it counts correct answers even if the
     * upload later fails.
     */
    override fun handleAnswer(word: String, isCorrect: Boolean, quizType: Int) {
        if(isCorrect) {
            answerCorrectCnt += 1
        }
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val requestBody = buildJsonObject {
                        put("word", word)
                        put("is_correct", isCorrect)
                        put("quiz_type", quizType)
                    }.toString().toRequestBody("application/json".toMediaType())

                    val request = Request.Builder()
                        .url("${requestDomain}api/word/v1/word/study/record/update")
                        .post(requestBody)
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()
                    client.newCall(request).execute()
                }

                response.use {
                    if (!it.isSuccessful) throw IOException("HTTP error: ${it.code}")
                }

            } catch (e: Exception) {
                println("handleAnswer failed: ${e.message}")
            }
        }
    }

    /**
     * quizCnt is the full list size and not the number answered; with 10 quizzes loaded it is 10.
     */
    fun putAnswerCnt() {
        shared.answerCorrectCnt = answerCorrectCnt
        shared.quizCnt = quizList.size
    }

    /**
     * quizList must be non-empty here, or quizList[0] throws. The first quiz goes into slot 1, and
     * updateData then preloads quizList[1] into slot 2.
     */
    fun init() {
        quizList = shared.quizList.toList()
        shared.quizList = listOf()
        cardDataList[1] = quizList[0]
        updateData()
    }

    companion object {
        var shared = WordQuizViewModel()
    }

    /**
     * This swaps in a fresh companion instance; callers that still hold the old object keep its
     * state.
     */
    fun reset(){
        shared = WordQuizViewModel()
    }

    // Four card slots used as a ring, indexed by (indexOffset + n) % 4
    var cardDataList = mutableStateListOf<WordQuiz?>(null, null, null, null)

    /**
     * This is the index of the current quiz in quizList, and it also turns the ring.
     */
    var indexOffset by mutableIntStateOf(0)

    var isShowBottomView by mutableStateOf(false)

    override var isShowExplanation by mutableStateOf(false)

    /**
     * Example with 5 quizzes: at offset 0, slot 2 gets quizList[1]; at offset 3, slot (3+2)%4=1
     * gets quizList[4]; at offset 4 nothing is preloaded and a new fetch starts.
     */
    fun updateData() {
        // Preload the next quiz into the upcoming slot of the ring
        if(indexOffset < quizList.size - 1) {
            cardDataList[(indexOffset + 2)%4] = quizList[indexOffset+1]
        }
        if(isLastQuiz()) {
            // The fetch runs on shared and fills shared.quizList, not this instance's list. The
            // last three quizzes are excluded from the new batch.
            shared.fetchUserQuiz(quizList.takeLast(3))
        }
    }

    fun nextCard() {
        // The offset must advance before updateData so that the preload targets the slot after the
        // new current card.
        indexOffset += 1
        isShowBottomView = false
        isShowExplanation = false
        updateData()
    }

    fun isLastQuiz(): Boolean {
        // An empty list gives size - 1 = -1, so this returns true at offset 0.
        return indexOffset >= quizList.size - 1
    }

    override fun showBottomView() {
        isShowBottomView = true
    }
    
    fun showExplanationToggle() {
        isShowExplanation = !isShowExplanation
    }
}
