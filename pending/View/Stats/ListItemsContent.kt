package com.valrofen.reading.View.Stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valrofen.reading.Dal.Stats.StarMapWord
import com.valrofen.reading.Dal.Stats.VocabularyStarMapLevelDetailViewModel
import com.valrofen.reading.Util.SoundPlayer

class ListItemsContent(
    private val items: List<StarMapWord>,
    private val viewModel: VocabularyStarMapLevelDetailViewModel,
    private val soundPlayer: SoundPlayer,
) {
    /**
     * Draws the word at index with wordView; the item scope goes unused. Index must lie within
     * items.
     */
    @Composable
    fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        wordView(
            viewModel = viewModel,
            soundPlayer = soundPlayer,
            word = items[index],
        )
    }
}
