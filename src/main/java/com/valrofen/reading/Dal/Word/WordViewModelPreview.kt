/*
 * Implements IWordViewModel with fixed in-memory sample data held in Compose snapshot state, with
 * no network or storage access. fetchWordInfo builds one hard-coded WordInfo for "replay" and then
 * raises isFetchFinished, and fetchWordInfoV2 simply delegates to it. The context, highlight and
 * collect methods only set or invert their own state.
 */
package com.valrofen.reading.Dal.Word

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class WordViewModelPreview : IWordViewModel {
    override var wordInfo: WordInfo? by mutableStateOf(null)
    override var isFetchFinished by mutableStateOf(false)

    override fun fetchWordInfo(word: String) {
        // Only the exact, case-sensitive input "replayeD" takes the inflected branch, giving
        // displayWord "replayed" and prototype "replay"; any other word, even "replayed", gives
        // "replay" with an empty prototype.
        val isInflected = word == "replayeD"
        val displayWord = if (isInflected) "replayed" else "replay"
        val lemmatization = if (isInflected) "replay" else ""

        // Two equal Translation entries, so lists render more than one item.
        val translations = List(2) { // 创建两个相同的翻译项
            Translation(
                listOf(
                    Translation.TR(
                        Translation.TR.L(
                            listOf(
                                "v. 重放（录音带，录像带或电影）；重现，重演；（由于未决出胜负而进行）重新举行（比赛），重赛；反复回想",
                                "n. 重赛；重放，重演；重演的事物，重复出现的事情"
                            )
                        )
                    )
                )
            )
        }

        val wfItems = listOf(
            WF(WF.Wf("复数", "replays")),
            WF(WF.Wf("第三人称单数", "replays")),
            WF(WF.Wf("现在分词", "replaying"))
        )

        wordInfo = WordInfo(
            ukPhone = "'ri:plei",
            usPhone = "'ri:plei",
            ukSpeech="https://dict.youdao.com/dictvoice?type=0&audio=replay",
            usSpeech="https://dict.youdao.com/dictvoice?type=1&audio=replay",
            trans = translations,
            wfs = wfItems,
            prototype = lemmatization,
            returnPhrase = displayWord
        )

        // Set only after wordInfo is assigned and never reset, so it stays true for every later
        // call.
        isFetchFinished = true
    }
    /**
     * The position arguments are ignored; the result matches fetchWordInfo(word).
     */
    override fun fetchWordInfoV2(word: String, articleId: Int, pIndex: Int, wIndex: Int) {
        fetchWordInfo(word)
    }
    override var wordInfoInContext by mutableStateOf("")
    override fun fetchWordInfoInContext(
        word: String,
        articleId: Int,
        pIndex: Int,
        wIndex: Int,
        wordContext: String
    ) {
        // The same fixed string is set regardless of the arguments.
        wordInfoInContext="adj. 非常正确的"
    }

    override var isCollected by mutableStateOf(false)
    /**
     * A plain property rather than mutableStateOf, so writing it does not trigger recomposition.
     */
    override var wordInArticle:String=""
    override var isHighlight by mutableStateOf(true)
    override var isShowSelf by mutableStateOf(true)
    /**
     * The ids are ignored; each call simply inverts the flag, so two calls restore it.
     */
    override fun toggleIsHighlight(articleId: Int, pIndex: Int, wIndex: Int) {
        isHighlight = !isHighlight
    }
    override fun handleCollectStatus(articleId: Int, pIndex: Int) {
        isCollected = !isCollected
    }
}
