/*
 * Shows the article list for the current editor-choice section, under a top bar with a back button
 * and the section's name. The screen reads two shared singletons: EditorChoiceViewModel supplies
 * section names and article lists, and ShowArticleModel receives the tapped article. Closing the
 * screen clears a flag on ViewStateModel.shared. The system back gesture and the on-screen button
 * both close it through the same goBack path. Tapping a card resets ShowArticleModel, sets its
 * fields, and only then sets isShowArticle.
 */
package com.valrofen.reading.View.Article

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrofen.reading.Dal.Article.EditorChoiceViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Dal.ViewStateModel

@Composable
fun EditorChoiceListView(modifier: Modifier = Modifier) {
    // These models are singletons, not parameters, so every instance of this screen reads and
    // writes the same section and article-selection state.
    val showArticleModel = ShowArticleModel.shared
    val editorChoiceViewModel = EditorChoiceViewModel.shared
    val state = rememberLazyListState()

    // Both the back button and BackHandler call this function, so any extra work needed when
    // leaving the screen belongs here.
    fun goBack() {
        ViewStateModel.shared.isShowEditorChoiceListView = false
    }

    // iOS 风格返回按钮
    @Composable
    fun backButtonView(modifier: Modifier = Modifier) {
        IconButton(
            onClick = { goBack() },
            modifier = Modifier,
            content = {
                // iOS 风格返回图标
                Text(
                    text = "‹",
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
        )
    }

    @Composable
    fun topBarView(
        model: EditorChoiceViewModel,
        modifier: Modifier = Modifier
    ) {
        // The two equal-weight spacers share the leftover width evenly. This centres the title
        // between the back button and its own 40dp end padding.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            backButtonView()
            
            Spacer(modifier = Modifier.weight(1f))
            
            // If the current section has no entry in sectionNames, the title is empty instead of
            // failing.
            Text(
                text = model.sectionNames[model.currentSection] ?: "",
                modifier = Modifier.padding(end = 40.dp),
                fontSize = 18.sp,
            )
            
            Spacer(modifier = Modifier.weight(1f))
        }
    }

    // The cards always come from model.currentSection. If that section has no entry in
    // articleInfos, the empty-list fallback renders zero cards.
    @Composable
    fun recommendListView(
        state: LazyListState,
        model: EditorChoiceViewModel,
        showArticleModel: ShowArticleModel,
        modifier: Modifier = Modifier.fillMaxSize()
    ) {
        Column(
            modifier = modifier.background(Color.Gray.copy(alpha = 0.1f))
        ) {
            LazyColumn(
                modifier = Modifier.padding(5.dp),
                state = state,
                contentPadding = PaddingValues(5.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val articleInfos = model.articleInfos[model.currentSection] ?: emptyList()
                // Items are addressed by index. For example, three infos give indices 0, 1 and 2,
                // and each index maps to one ArticleCardView.
                items(articleInfos.size) { index ->
                    val item = articleInfos[index]
                    val collectModel = item.collectModel
                    
                    // The card gets item.collectModel, and the click handler assigns that same
                    // property to showArticleModel.
                    ArticleCardView(
                        info = item,
                        model = collectModel,
                        modifier = Modifier.clickable {
                            // Clear the previous article's state first, then set the fields.
                            // isShowArticle goes last so that the article view opens with articleId
                            // and collectModel already in place.
                            showArticleModel.reset()
                            showArticleModel.articleId = item.articleID
                            showArticleModel.collectModel = item.collectModel
                            showArticleModel.isShowArticle = true
                        }
                    )
                }
            }
        }
    }

    // System back is intercepted only while this composable is in composition. It hides the list
    // instead of passing the event to the host.
    BackHandler { goBack() }

    Column(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize()
            // 拦截点击，避免穿透到下层视图
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { }
    ) {
        // The children stack in order: top bar, divider, then the list, which fills whatever
        // height is left.
        topBarView(editorChoiceViewModel)
        HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))
        recommendListView(state, editorChoiceViewModel, showArticleModel)
    }
}

@Preview(showBackground = true)
@Composable
fun EditorChoiceListViewPreview() {
    // The preview uses the same shared singletons, so it shows whatever section and article state
    // they hold.
    EditorChoiceListView()
}
