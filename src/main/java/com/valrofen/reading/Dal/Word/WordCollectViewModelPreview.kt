/*
 * Implements IWordCollectViewModel with fixed sample data held in Compose state, so composables
 * that read it recompose when entries or flags change. fetchWordCollect appends sample entries to
 * wordCollect, and refreshAndFetchWordCollect empties the list before refilling it.
 */
package com.valrofen.reading.Dal.Word

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

class WordCollectViewModelPreview: IWordCollectViewModel {
    override var wordCollect: MutableList<WordCollectInfoWithId> = mutableStateListOf()
    /**
     * Backing Compose state for the overridden properties below; isReadyToFetch starts true and
     * mode starts at 1.
     */
    private var isReadyToFetchState by mutableStateOf(true)
    private var modeState by mutableIntStateOf(1)
    override var isReadyToFetch: Boolean
        get() = isReadyToFetchState
        set(value) {isReadyToFetchState = value}
    override var mode: Int
        get() = modeState
        set(value) {modeState = value}

    override fun fetchWordCollect() {
        val wordCollectInfo = WordCollectInfoWithId(
            id = UUID.randomUUID(),
            word = "replayeD",
            articleId = 1000001,
            paragraphIndex = 3,
            translation = "v. 重放（录音带，录像带或电影）；重现，重演；（由于未决出胜负而进行）重新举行（比赛），重赛；反复回想",
            wordInArticle = "replayed",
        )
        // Fill the preview with five copies of the sample entry, each with its own id
        for (i in 0..4) {
            wordCollect.add(wordCollectInfo.copy(id = UUID.randomUUID()))
        }
    }
    override fun refreshAndFetchWordCollect() {
        // Clearing first keeps the list at exactly five entries, since fetchWordCollect only
        // appends and two calls in a row would give ten.
        wordCollect.clear()
        fetchWordCollect()
    }
}
