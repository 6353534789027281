/*
 * Builds the home screen: an article-of-the-day block followed by editor's choice sections, all
 * read from the shared DeviceManager and EditorChoiceViewModel instances. On first composition a
 * coroutine fetches editor's choice data until the model's articleInfos is non-empty. Landscape
 * tablets get a two-column staggered grid; every other device gets a single scrolling column.
 * Sections appear only after the model reports isFetchFinished and only when they have articles.
 */
package com.valrofen.reading.View

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.valrofen.reading.Dal.Article.EditorChoiceViewModel
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.View.Article.ArticlesTodayView
import com.valrofen.reading.View.Article.EditorChoiceView

import kotlinx.coroutines.delay

@Composable
fun HomePageView(modifier: Modifier = Modifier) {
    
    val deviceManager = DeviceManager.shared
    val model = EditorChoiceViewModel.shared
    
    // 最多重试 3 次，直到拿到编辑精选数据
    LaunchedEffect(Unit) {
        // The emptiness check runs before each fetch, so data already present skips fetching
        // entirely. With no data, the loop makes three fetches with a two-second pause after each,
        // and no check follows the last pause.
        for (i in 0..2) {
            if (!model.articleInfos.isEmpty()) {
                break
            }
            model.fetchEditorChoice()
            delay(2000)
        }
    }

    // Helper for the single-column layout. It emits nothing until the fetch has finished, then one
    // EditorChoiceView for each section whose articleInfos entry exists and is non-empty.
    @Composable
    fun editorChoiceView(model: EditorChoiceViewModel, modifier: Modifier = Modifier) {
        if (model.isFetchFinished) {
            model.sections.forEach { section ->
                val articles = model.articleInfos[section]
                if (!articles.isNullOrEmpty()) {
                    EditorChoiceView(section)
                }
            }
        }
    }
    
    Column(
        modifier
            .background(Color.Gray.copy(alpha = 0.07f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Both flags must be true; a landscape phone or a portrait tablet falls through to the
        // LazyColumn.
        if (deviceManager.isLandscape && deviceManager.isPad) {
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                verticalItemSpacing = 10.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(start = 10.dp, end = 10.dp, top = 10.dp, bottom = 100.dp),
            ) {
                // 今日文章
                item(span = StaggeredGridItemSpan.FullLine) {
                    ArticlesTodayView(deviceManager.articlesTodayViewModel, modifier = Modifier.padding(vertical = 5.dp))
                }
                
                // This applies the same filter as editorChoiceView, but each section becomes its
                // own grid item so sections spread across both columns. Today's articles span the
                // full line above them.
                if (model.isFetchFinished) {
                    model.sections.forEach { section ->
                        val articles = model.articleInfos[section]
                        if (!articles.isNullOrEmpty()) {
                            item {
                                EditorChoiceView(section)
                            }
                        }
                    }
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .systemBarsPadding()
                    .fillMaxSize()
            ) {
                // 今日文章
                item {
                    ArticlesTodayView(deviceManager.articlesTodayViewModel, Modifier.padding(vertical = 5.dp))
                }

                // 编辑精选
                item {
                    // All sections share this one lazy item, so they are composed together rather
                    // than one by one as they scroll into view.
                    editorChoiceView(model)
                }
            }
        }
    }
}

@DevicePreviews
@Composable
fun HomePageViewPreview() {
    // These flags are set on the shared singletons before HomePageView reads them, so the preview
    // renders in its preview and ready state.
    DeviceManager.shared.isPreview = true
    MainViewModel.shared.isReady = true

    HomePageView()
}
