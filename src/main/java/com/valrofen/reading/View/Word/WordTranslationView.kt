/*
 * Reads wordInfo once per composition and turns its nested translation data into one Text per
 * line. Below those lines it draws a wrapping row of gray word-form pairs.
 */
package com.valrofen.reading.View.Word

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.Word.IWordViewModel

/**
 * Every translation line of the fetched word, then its word forms ("复数 replays").
 */
@Composable
fun WordTranslationView(viewModel: IWordViewModel, modifier: Modifier = Modifier) {
    val wordInfo = viewModel.wordInfo ?: return
    Column(
        modifier = modifier.padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Three levels are flattened in order: each translation, then each of its tr entries, then
        // every string in l.i. Lines keep their source order, and an empty list at any level just
        // adds nothing.
        wordInfo.trans.forEach { translation ->
            translation.tr.forEach { tr ->
                tr.l.i.forEach { Text(text = it, fontSize = 16.sp) }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            wordInfo.wfs.forEach {
                Text(text = "${it.wf.name} ${it.wf.value}", color = Color.Gray, fontSize = 14.sp)
            }
        }
    }
}
