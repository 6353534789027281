package com.valrofen.reading.View.Word

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.valrofen.reading.Dal.Word.IWordCollectViewModel
import com.valrofen.reading.Dal.Word.IWordViewModel
import com.valrofen.reading.Dal.Word.WordCollectInfoWithId
import com.valrofen.reading.Dal.Word.WordViewModel
import com.valrofen.reading.Dal.Word.WordViewModelPreview
import com.valrofen.reading.Manager.DeviceManager

class ItemContentLambda(
    private val items: List<WordCollectInfoWithId>,
    private val dm: DeviceManager,
    private val viewModel: IWordCollectViewModel,
    private val isInReviewMode: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var effectiveChanged = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 0x6 describe scope; if the caller left them empty, compare here and record 0x4 for
        // changed or 0x2 for same.
        if ((changed and 0x6) == 0) {
            effectiveChanged = effectiveChanged or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for index: 0x20 when changed, 0x10 when same.
        if ((changed and 0x30) == 0) {
            effectiveChanged = effectiveChanged or if (composer.changed(index)) 0x20 else 0x10
        }
        // 0x92 under mask 0x93 requires scope and index both marked same, bit 0x80 set and bit 0
        // clear; only then may the group be skipped.
        if ((effectiveChanged and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                effectiveChanged,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // The index comes from the list itself, but items must still hold that many entries or
        // this throws.
        val word = items[index]
        // This replace group must close with endReplaceGroup before the trace ends; a return in
        // between would unbalance the composer.
        composer.startReplaceGroup(452335790)
        // Preview builds use a stub view model instead of the real one.
        val wordViewModel: IWordViewModel = if (dm.isPreview()) WordViewModelPreview() else WordViewModel()
        val isInReviewModeValue by isInReviewMode
        WordCollectInfoView(
            wordWithId = word,
            wordViewModel = wordViewModel,
            isInReviewMode = isInReviewModeValue,
            wordCollectViewModel = viewModel,
            composer = composer,
            changed = 0
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
