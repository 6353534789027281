/*
 * Drives the in-article word quiz as a four-slot card carousel held in a shared singleton.
 * fetchUserQuizInArticle loads the article's quizzes in the background and sets isReady on the
 * main thread. init then fills the current and next slots. Each nextCard advances indexOffset and
 * prefetches the following quiz. Answers go to WordQuizViewModel.shared, and the Compose flags for
 * the bottom view and explanation are cleared on every advance.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class WordQuizInArticleViewModel : IWordQuizModel {
    companion object {
        /**
         * Mutable so that reset can swap in a fresh instance, while any holder of the old
         * reference keeps the old state.
         */
        var shared: WordQuizInArticleViewModel = WordQuizInArticleViewModel()
    }

    private val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed fetch from cancelling this scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var isReady by mutableStateOf(false)
    // 4 个 slot 循环使用：(indexOffset + 1) % 4 为当前卡片，(indexOffset + 2) % 4 为下一张
    val cardDataList = mutableStateListOf<WordQuiz?>(null,null,null,null)
    var quizList = listOf<WordQuiz>()
    var indexOffset by mutableIntStateOf(0)
    var isShowBottomView by mutableStateOf(false)
    override var isShowExplanation by mutableStateOf(false)

    override fun handleAnswer(
        word: String,
        isCorrect: Boolean,
        quizType: Int
    ) {
        // Recorded the same way as an answer in the review quiz.
        WordQuizViewModel.shared.handleAnswer(word, isCorrect, quizType)
    }

    override fun showBottomView() {
        isShowBottomView = true
    }

    fun nextCard() {
        // Incremented before updateData so that the prefetch fills the slot for the new next card.
        indexOffset += 1
        isShowBottomView = false
        isShowExplanation = false
        updateData()
    }

    fun init() {
        // Needs a non-empty quizList, so call it only after isReady turns true; slot 1 is the
        // current card while indexOffset is 0.
        cardDataList[1] = quizList[0]

        if (quizList.size > 1) {
            cardDataList[2] = quizList[1]
        }
    }

    fun reset() {
        shared = WordQuizInArticleViewModel()
    }

    fun showExplanationToggle() {
        isShowExplanation = !isShowExplanation
    }

    fun fetchUserQuizInArticle(articleID: Int) {
        val userSignature = MainViewModel.shared.userSignature
        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("${requestDomain}api/word/v1/word/quiz/article?article_id=$articleID")
                        .get()
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer $userSignature")
                        .build()

                    client.newCall(request).execute()
                }

                response.use {
                    // Non-2xx codes and a missing body go to the catch below, which only logs
                    // them, so isReady stays false.
                    if (!it.isSuccessful) {
                        throw IOException("HTTP error: ${it.code}")
                    }

                    val body = it.body?.string() ?: throw IOException("Empty response")

                    val decoded = networkJson.decodeFromString(WordQuizResponse.serializer(), body)

                    // Compose-observed state is written on the main thread.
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

    fun updateData() {

        // With 3 quizzes, reaching indexOffset 1 puts quizList[2] into slot 3; at indexOffset 2
        // the check fails and nothing is prefetched.
        if (indexOffset < quizList.size - 1)
            cardDataList[(indexOffset + 2) % 4] = quizList[indexOffset + 1]

    }

    fun isLastQuiz(): Boolean {
        // True on the final quiz, and also for an empty list, because size - 1 is then -1.
        return indexOffset >= quizList.size - 1
    }
}
