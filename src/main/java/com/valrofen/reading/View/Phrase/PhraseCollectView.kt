/*
 * Shows the user's saved phrases as a paged, scrollable list of cards under a back bar, loading
 * more as the end comes into view. PhraseCollectView owns the LazyListState and passes that same
 * state both to the list and to an effect that watches its layout, so scrolling the footer into
 * sight triggers the next fetch from PhraseCollectViewModel. Each card reads a
 * PhraseCollectItemWithCollectModel: its link writes into the shared ShowArticleModel to open the
 * source paragraph, and its star hands the phrase to the item's own collect model. Back only
 * clears a flag on MainViewModel.shared.
 */
package com.valrofen.reading.View.Phrase

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Dal.Phrase.PhraseCollectItemWithCollectModel
import com.valrofen.reading.Dal.Phrase.PhraseCollectViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.ui.theme.yellow

import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun PhraseCollectView(
    viewModel: PhraseCollectViewModel,
    modifier: Modifier
) {
    val state = rememberLazyListState()
    // Keyed on Unit, so the list is reloaded from page 1 each time this view enters composition.
    LaunchedEffect(Unit) {
        viewModel.refreshAndFetchPhraseCollect()
    }

    // layoutInfo changes on every scroll frame and whenever items are added, so the footer can
    // stay visible across many emissions, and fetchPhraseCollect runs only while isReadyToFetch is
    // true. For example, 20 phrases plus the footer give totalItemsCount 21, so a fetch runs once
    // index 20 is visible. With no phrases, the footer alone is index 0 of 1, so the check passes
    // at once.
    LaunchedEffect(state) {
        snapshotFlow { state.layoutInfo }.collect { layoutInfo ->
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
            // The footer is the last item, so this fires once it scrolls into view.
            if (lastVisibleItem != null && lastVisibleItem.index >= layoutInfo.totalItemsCount - 1
                && viewModel.isReadyToFetch
            ) {
                viewModel.fetchPhraseCollect()
            }
        }
    }

    val interactionSource = remember { MutableInteractionSource() }
    // An empty clickable with no indication consumes taps anywhere on the screen, so they don't
    // fall through to whatever is drawn beneath it, and it shows no ripple.
    Column(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize()
            .clickable(interactionSource = interactionSource, indication = null) { }
    ) {
        topBarView()
        HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))
        phraseCollectListView(viewModel, state)
    }
}

/**
 * Back does nothing but clear the shared isShowPhraseCollect flag; no navigation stack is popped
 * here.
 */
private fun goBack() {
    MainViewModel.shared.isShowPhraseCollect = false
}

@Composable
private fun backButtonView(modifier: Modifier = Modifier) {
    IconButton(onClick = { goBack() }, modifier = modifier, content = phraseCollectBackIcon)
}

@Composable
private fun topBarView(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        backButtonView()
        Spacer(modifier = Modifier.weight(1f))
        // The end padding offsets the back button on the left, so between the two equal spacers
        // the title sits nearer the row's true centre.
        Text("短语收藏", modifier = Modifier.padding(end = 40.dp), fontSize = 16.sp)
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Composable
private fun phraseItemView(item: PhraseCollectItemWithCollectModel, modifier: Modifier = Modifier) {
    // Shadow comes before background in the chain, so the shadow is drawn behind the white card
    // rather than on top of it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(15.dp),
                spotColor = Color.DarkGray.copy(alpha = 1f)
            )
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(item.phrase, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(item.trans, fontSize = 16.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(item.createdAt),
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = ">> 查看原文",
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 14.sp,
                modifier = Modifier.clickable {
                    // reset clears any earlier article state first, and isShowArticle is set last,
                    // so the article is shown only after its id and the paragraph index to make
                    // active are in place.
                    ShowArticleModel.shared.reset()
                    ShowArticleModel.shared.articleId = item.articleID
                    ShowArticleModel.shared.activeIndex = item.paragraphIndex
                    ShowArticleModel.shared.isShowArticle = true
                }
            )
            // Icon and tint both follow isCollected: a filled yellow star when true, an outlined
            // grey one when false.
            Icon(
                if (item.collectModel.isCollected) Icons.Default.Star else Icons.Outlined.StarOutline,
                contentDescription = "短语收藏",
                modifier = Modifier
                    .size(26.dp)
                    .clickable {
                        item.collectModel.handleCollectStatus(item.phrase, item.articleID, item.paragraphIndex, item.trans)
                    },
                tint = if (item.collectModel.isCollected) yellow else Color.Gray
            )
        }
    }
}

@Composable
private fun phraseCollectListView(
    viewModel: PhraseCollectViewModel,
    state: LazyListState,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    Column(modifier = modifier.background(Color.Gray.copy(alpha = 0.1f))) {
        LazyColumn(
            state = state,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Items are not keyed, so Compose tracks them by position as new pages are appended.
            items(viewModel.phraseCollect) { item ->
                phraseItemView(item)
            }
            // The footer also marks the end of the list for the load-more check.
            item(content = phraseCollectListFooter)
        }
    }
}
