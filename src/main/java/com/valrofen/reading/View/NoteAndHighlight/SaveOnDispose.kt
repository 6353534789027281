package com.valrofen.reading.View.NoteAndHighlight

import androidx.compose.runtime.DisposableEffectResult

import com.valrofen.reading.Dal.NoteAndHighlight.INoteAndHighlightViewModel

class SaveOnDispose(
    private val viewModel: INoteAndHighlightViewModel
) : DisposableEffectResult {
    /**
     * Saves only if something changed, when the effect leaves composition.
     */
    override fun dispose() {
        viewModel.saveOnDisposeIfChanged()
    }
}
