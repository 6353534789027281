/*
 * Draws a sentence analysis as an overlay: a dimmed backdrop that takes every tap, with a white
 * sheet at the bottom holding a title row and five sections. Each section reads
 * viewModel.sentenceAnalysis and returns without drawing anything while it is null, so until the
 * analysis arrives only the title row shows. The favourite star follows viewModel.isCollected and
 * sends taps to handleCollectStatus. The close button clears a flag on ViewStateModel.shared and
 * does nothing else, so the overlay goes away only through whatever observes that flag. The parts
 * of the split sentence take their colours in turn from splitColors.
 */
package com.valrofen.reading.View.SentenceAnalysis

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.SentenceAnalysis.SentenceAnalysisViewModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.ui.theme.blue
import com.valrofen.reading.ui.theme.green
import com.valrofen.reading.ui.theme.orange
import com.valrofen.reading.ui.theme.pink
import com.valrofen.reading.ui.theme.purple
import com.valrofen.reading.ui.theme.yellow

// 句子成分的颜色，按 typeNumber 轮换
private val splitColors = listOf(purple, orange, blue, green, pink)

@Composable
fun SentenceAnalysisView(viewModel: SentenceAnalysisViewModel, modifier: Modifier) {
    // Remembered so the backdrop's clickable keeps the same source across recompositions; with
    // indication set to null the backdrop never shows a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Full size covers the whole screen; otherwise the analysis is a sheet over the lower part. The
    // backdrop takes the taps so they don't reach the article below.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Gray.copy(alpha = 0.5f))
            .clickable(interactionSource = interactionSource, indication = null) { },
        contentAlignment = Alignment.BottomCenter
    ) {
        // A lazy list, so the sheet scrolls when the sections are taller than its height; the
        // rounded top corners come from the background shape alone, with no clip.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(if (viewModel.isFullSize) 1f else 0.6f)
                .background(Color.White, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The close button is shown here because this sheet has no other way to dismiss
            // itself; tapping the backdrop does nothing.
            item { SentenceAnalysisTitleView(viewModel, true, Modifier.padding(top = 10.dp)) }
            item { SentenceSplitView(viewModel) }
            item { SentenceTranslateView(viewModel) }
            item { MainClausesView(viewModel) }
            item { ModifierAndClausesView(viewModel) }
            // The bottom padding keeps the last section clear of the sheet's lower edge once the
            // list is scrolled to its end.
            item { SummaryView(viewModel, Modifier.padding(bottom = 10.dp)) }
        }
    }
}

/**
 * Only clears the visibility flag; the view model and its analysis are left as they are.
 */
private fun goBack() {
    ViewStateModel.shared.isShowSentenceAnalysisView = false
}

// 标题、收藏按钮，以及关闭按钮（isShowClose）
@Composable
fun SentenceAnalysisTitleView(viewModel: SentenceAnalysisViewModel, isShowClose: Boolean, modifier: Modifier) {
    // Text on the left and icons on the right; the weighted Spacer between them takes all the free
    // width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("长难句解析", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.weight(1f))
        // A plain Icon with clickable rather than an IconButton, so the tap area is just the 30dp
        // icon; the filled or outlined star is picked from isCollected on each recomposition.
        Icon(
            imageVector = if (viewModel.isCollected) Icons.Rounded.Star else Icons.Rounded.StarBorder,
            contentDescription = "收藏",
            modifier = Modifier
                .size(30.dp)
                .clickable { viewModel.handleCollectStatus() },
            tint = yellow
        )
        // Callers that pass false get the title and star only, with no close button.
        if (isShowClose) {
            IconButton(onClick = { goBack() }) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "关闭",
                    tint = Color(0xFF767676)
                )
            }
        }
    }
}

/**
 * Shared grey heading used by the translation, main clause, modifier and summary sections.
 */
@Composable
private fun sectionTitleView(title: String) {
    Text(title, color = Color.Gray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

// 句子拆分：每个成分下方标注其类型
@Composable
fun SentenceSplitView(viewModel: SentenceAnalysisViewModel) {
    // The elvis return leaves this item empty until the analysis exists; the other sections bail
    // out in the same way.
    val sentenceAnalysis = viewModel.sentenceAnalysis ?: return
    // FlowRow wraps the parts onto new lines, with 8dp between parts in both directions.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (part in sentenceAnalysis.sentenceSplit) {
            // floorMod keeps the index in 0..4 for any typeNumber: 1 gives 0 (purple), 5 gives 4
            // (pink), 6 wraps back to 0, and 0 gives floorMod(-1, 5) = 4, where plain % would give
            // -1 and throw.
            val color = splitColors[Math.floorMod(part.typeNumber - 1, splitColors.size)]
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The part's text sits on a 15% tint of its colour, and its type label goes
                // underneath in the full colour, so text and label pair up by colour.
                Text(
                    part.text,
                    modifier = Modifier
                        .background(color.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp),
                    fontSize = 16.sp
                )
                Text(part.type, color = color, fontSize = 12.sp)
            }
        }
    }
}

@Composable
fun SentenceTranslateView(viewModel: SentenceAnalysisViewModel) {
    val sentenceAnalysis = viewModel.sentenceAnalysis ?: return
    Column(
        modifier = Modifier.padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        sectionTitleView("翻译")
        Text(sentenceAnalysis.translate, fontSize = 16.sp)
    }
}

@Composable
fun MainClausesView(viewModel: SentenceAnalysisViewModel) {
    val sentenceAnalysis = viewModel.sentenceAnalysis ?: return
    Column(
        modifier = Modifier.padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        sectionTitleView("主干")
        // Each main clause adds four lines straight into the same Column, so several clauses
        // simply stack with 5dp between every line.
        for (mainClause in sentenceAnalysis.mainClauses) {
            Text(mainClause.trunk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("主语：${mainClause.subject}", fontSize = 14.sp)
            Text("谓语：${mainClause.predicate}", fontSize = 14.sp)
            // object is a Kotlin keyword, so the property name needs backticks.
            Text("宾语：${mainClause.`object`}", fontSize = 14.sp)
        }
    }
}

@Composable
fun ModifierAndClausesView(viewModel: SentenceAnalysisViewModel) {
    val sentenceAnalysis = viewModel.sentenceAnalysis ?: return
    Column(
        modifier = Modifier.padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        sectionTitleView("修饰成分与从句")
        for (modifierOrClause in sentenceAnalysis.modifiersAndClauses) {
            // The pattern and its content share one line, joined by a full-width colon, and the
            // function goes on a grey line underneath.
            Text("${modifierOrClause.pattern}：${modifierOrClause.content}", fontSize = 16.sp)
            Text(modifierOrClause.function, color = Color.Gray, fontSize = 14.sp)
        }
    }
}

@Composable
fun SummaryView(viewModel: SentenceAnalysisViewModel, modifier: Modifier) {
    // The caller's modifier is extended rather than replaced, so the bottom padding it passes in
    // still applies next to the horizontal padding.
    val sentenceAnalysis = viewModel.sentenceAnalysis ?: return
    Column(
        modifier = modifier.padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        sectionTitleView("总结")
        Text("句型：${sentenceAnalysis.summary.sentencePattern}", fontSize = 14.sp)
        Text("难点：${sentenceAnalysis.summary.hardPoint}", fontSize = 14.sp)
    }
}
