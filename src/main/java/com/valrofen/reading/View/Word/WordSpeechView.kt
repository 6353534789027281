/*
 * Renders the pronunciation row of the word card from the view model's wordInfo. It shows two
 * tappable chips, one per accent, each with an icon, a label and the phonetic text between
 * slashes. Tapping a chip hands that accent's speech value to SoundPlayer.shared. The view keeps
 * no state of its own and recomposes whenever wordInfo changes.
 */
package com.valrofen.reading.View.Word

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.Word.IWordViewModel
import com.valrofen.reading.Util.SoundPlayer

/**
 * UK and US phonetics of the fetched word; tapping one plays that accent through the shared
 * SoundPlayer. Draws nothing before a word has been fetched.
 */
@Composable
fun WordSpeechView(viewModel: IWordViewModel, modifier: Modifier = Modifier) {
    // Returning early from a composable emits nothing, so a null wordInfo leaves out the whole
    // FlowRow rather than drawing empty chips.
    val wordInfo = viewModel.wordInfo ?: return
    // FlowRow moves the second chip onto a new line when both do not fit; the 5.dp vertical
    // spacing only matters then.
    FlowRow(
        modifier = modifier.padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        speechView("英", wordInfo.ukPhone, wordInfo.ukSpeech)
        speechView("美", wordInfo.usPhone, wordInfo.usSpeech)
    }
}

/**
 * Both accents share this chip. Because clickable comes first, the tap area is the whole shaded
 * box. Because padding comes after background, the shading surrounds the content with a 5.dp
 * margin.
 */
@Composable
private fun speechView(label: String, phone: String, speech: String) {
    Box(
        modifier = Modifier
            .clickable { SoundPlayer.shared.play(speech) }
            .background(Color.Gray.copy(alpha = 0.2f), RoundedCornerShape(5.dp))
            .padding(5.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "播放音频",
                modifier = Modifier.size(18.dp)
            )
            Text(text = label, fontSize = 13.sp)
            // The slashes are added here, so phone is shown as given between them; an empty phone
            // shows as a bare pair of slashes.
            Text(text = "/${phone}/", fontSize = 14.sp)
        }
    }
}
