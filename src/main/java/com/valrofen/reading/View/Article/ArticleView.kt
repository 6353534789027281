/*
 * Renders the article reading screen: a top bar, a lazy list holding a header, the article's
 * entries and a finish button, an optional audio control bar, and overlays for phrases, the tapped
 * word's card and the guide. ArticleView owns the state the parts share: view height, the
 * paragraph being read, the tapped word with its position, and the translation, selection and
 * summary flags. It passes that state down through articleViewUpperView and articleViewContentView
 * into articleViewParagraphView, whose AText callbacks write back into it or set view-model flags
 * that bring up overlays. Loading starts on first composition, and the list scrolls to a paragraph
 * once fetching finishes. A process lifecycle observer drives the reading-time tracker and saves
 * the reading position when the app stops and when the screen leaves.
 */
package com.valrofen.reading.View.Article

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import coil3.compose.AsyncImage
import com.valrofen.reading.R
import com.valrofen.reading.Common.ConstantsPlayWordPronAuto
import com.valrofen.reading.Dal.Article.ArticleSettingModel
import com.valrofen.reading.Dal.Article.CollectViewModel
import com.valrofen.reading.Dal.Article.IArticleViewModel
import com.valrofen.reading.Dal.Article.Paragraph
import com.valrofen.reading.Dal.Audio.ArticleAudioViewModel
import com.valrofen.reading.Dal.Audio.PlayMode
import com.valrofen.reading.Dal.Audio.PlaySpeed
import com.valrofen.reading.Dal.NoteAndHighlight.ArticleNoteAndHighlightModel
import com.valrofen.reading.Dal.NoticeViewModel
import com.valrofen.reading.Dal.Phrase.ArticlePhraseViewModel
import com.valrofen.reading.Dal.ReadingTimeTracker
import com.valrofen.reading.Dal.SentenceAnalysis.ArticleSentenceAnalysisModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Dal.Word.IWordViewModel
import com.valrofen.reading.Dal.Word.WordViewModel
import com.valrofen.reading.Manager.ArticleGuideManager
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Manager.ViewLogicManager
import com.valrofen.reading.Util.SoundPlayer
import com.valrofen.reading.Util.clickScaleAnimation
import com.valrofen.reading.Util.decodeFromParagraphList
import com.valrofen.reading.View.Guide.ArticleGuideView
import com.valrofen.reading.View.Guide.ArticleSettingGuideView
import com.valrofen.reading.View.Phrase.PhraseView
import com.valrofen.reading.View.Word.WordSpeechView
import com.valrofen.reading.View.Word.WordTranslationView
import com.valrofen.reading.ui.theme.orange
import com.valrofen.reading.ui.theme.yellow

/**
 * 文章阅读视图
 *
 * @param activeIndex paragraph index to open at, -1 for the saved reading position.
 * @param highlighted word marked in the text, "---" for none.
 */
@Composable
fun ArticleView(
    viewModel: IArticleViewModel,
    collectModel: CollectViewModel,
    articleId: Int,
    activeIndex: Int,
    highlighted: String,
    modifier: Modifier
) {
    // Settings, sentence analysis and note models are shared instances, while the phrase and audio
    // view models are remembered here, so they live only as long as this composition; the audio
    // player is stopped in onDispose below.
    val dm = DeviceManager.shared
    val articleSettingModel = ArticleSettingModel.shared
    val phraseViewModel = remember { ArticlePhraseViewModel() }
    val audioViewModel = remember { ArticleAudioViewModel() }
    val sentenceAnalysisModel = ArticleSentenceAnalysisModel.shared
    val noteAndHighlightModel = ArticleNoteAndHighlightModel.shared
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()

    // Pixel height of the outer Box, written by its onGloballyPositioned; it stays 0 until the
    // first layout, so the reading-line and tracker checks see a zero height before then.
    val screenHeight = remember { mutableFloatStateOf(0f) }
    // Index of the paragraph being read, saved on leaving and restored on the next opening.
    val activePIndex = remember { mutableIntStateOf(activeIndex) }
    // One flag handed to every AText, so all paragraphs and the title share a single selection
    // state.
    val isAnySelected = remember { mutableStateOf(false) }
    // Starts from the stored preference; the top bar's translate button updates this state and the
    // preference together.
    val isShowArticleTranslation = remember { mutableStateOf(dm.userDefaultManager.isShowArticleTranslation) }
    // Summary starts collapsed to two lines.
    val isExpandedSummary = remember { mutableStateOf(false) }
    // The word tapped last, with its word index, its paragraph index and the paragraph text.
    val wordToGet = remember { mutableStateOf("") }
    // These stay at 0 and "" until the first word tap; onClickWord sets all four before it raises
    // isShowWordInfo.
    val wordIndex = remember { mutableIntStateOf(0) }
    val wordPIndex = remember { mutableIntStateOf(0) }
    val wordContext = remember { mutableStateOf("") }

    // Keyed on Unit, so every load and the audio setup run once per entry into composition, not on
    // recomposition; setPlayerCallback is called after init for the same article.
    LaunchedEffect(Unit) {
        viewModel.fetchArticle(articleId)
        viewModel.fetchHighlight(articleId)
        sentenceAnalysisModel.initialize(articleId)
        noteAndHighlightModel.initialize(articleId)
        phraseViewModel.fetchArticlePhrase(articleId)
        audioViewModel.init(articleId)
        audioViewModel.setPlayerCallback()
    }

    // Once the article is there, jump to the paragraph asked for, or else to the saved one.
    LaunchedEffect(viewModel.isFetchFinished) {
        // On the first run isFetchFinished is still false and article may be null, so this returns
        // and runs again when the key changes.
        val content = viewModel.article?.content ?: return@LaunchedEffect
        // A non-negative activeIndex wins over the stored one; with activeIndex -1 and 7 stored,
        // pIndex is 7, and with nothing stored it is -1.
        val pIndex = if (activeIndex >= 0) activeIndex else dm.userDefaultManager.loadArticlePIndex(articleId) ?: -1
        // Worked example for the scroll below: entries with indexes 0, 1, 5, 9 and pIndex 7 give
        // indexOfLast 2, so list item 3 is shown; a pIndex below every index gives -1, so item 0,
        // the header.
        if (pIndex < 0) return@LaunchedEffect
        // A nested list item shares the list entry of its parent, the last one starting at or
        // before it. The header is item 0.
        listState.scrollToItem(content.indexOfLast { it.index <= pIndex } + 1)
    }

    // Keyed on Unit, so the tracker is reset and bound to this article once per entry, and undone
    // only when the screen leaves composition.
    DisposableEffect(Unit) {
        val tracker = ReadingTimeTracker.shared
        tracker.resetTracker()
        tracker.articleId = articleId
        // Reading time counts only while the app is in the foreground. A newly added observer is
        // brought up to the current state, so it starts the tracker at once.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Also runs when the app returns to the foreground, resuming time counting.
                Lifecycle.Event.ON_START -> tracker.startTracking()
                // Saving on stop as well as in onDispose keeps the position when the app goes to
                // the background without this screen being disposed.
                Lifecycle.Event.ON_STOP -> {
                    tracker.stopTracking()
                    // When the screen was opened at an explicit paragraph, the stored position is
                    // left untouched.
                    if (activeIndex < 0) {
                        dm.userDefaultManager.saveArticlePIndex(articleId, activePIndex.intValue)
                    }
                }
                else -> {}
            }
        }
        // Registered on the process lifecycle, not the activity's, so events track the app as a
        // whole.
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        onDispose {
            // Removed first, so no stop event can arrive after disposal and save again.
            ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
            // The paragraph index is saved only when activeIndex is negative.
            if (activeIndex < 0) {
                dm.userDefaultManager.saveArticlePIndex(
                    articleId, activePIndex.intValue
                )
            }
            // Tracking stops after the position is saved, and the player is stopped because the
            // audio view model goes away with this composition.
            tracker.stopTracking()
            audioViewModel.stopPlayer()
        }
    }

    // System back closes the whole article; while the word card is shown its own BackHandler,
    // composed later, takes precedence.
    BackHandler { ViewLogicManager.shared.closeArticleView() }

    // An empty click without ripple makes the background take taps no child handles, so they do
    // not fall through to whatever is drawn beneath this view.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .background(Color.White)
            .clickable(interactionSource, indication = null) {}
            .onGloballyPositioned { screenHeight.floatValue = it.size.height.toFloat() }
    ) {
        // Top bar, divider, list and audio bar are stacked; the phrase view, word card and guide
        // come after this Column in the Box and so draw above it.
        Column(modifier = Modifier.fillMaxSize()) {
            articleViewTopBarView(viewModel, collectModel, articleId, audioViewModel, isShowArticleTranslation)
            HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))
            val article = viewModel.article
            // Until the article is loaded, nothing is drawn between the divider and the audio bar.
            if (viewModel.isFetchFinished && article != null) {
                // weight(1f) gives the list whatever height the top bar and audio bar leave.
                LazyColumn(modifier = Modifier.weight(1f), state = listState) {
                    item {
                        // Header first, divider second, inside the same list item, so the line
                        // always sits directly under the header and scrolls with it.
                        articleViewUpperView(
                            dm,
                            viewModel,
                            highlighted,
                            articleSettingModel,
                            phraseViewModel,
                            articleId,
                            audioViewModel,
                            sentenceAnalysisModel,
                            noteAndHighlightModel,
                            focusManager,
                            isAnySelected,
                            isShowArticleTranslation,
                            wordToGet,
                            wordIndex,
                            wordPIndex,
                            wordContext,
                            isExpandedSummary
                        )

                        // Top padding of 10dp spaces the line from the header, and gray at 0.3
                        // alpha keeps it faint.
                        HorizontalDivider(
                            modifier = Modifier.padding(top = 10.dp),
                            color = Color.Gray.copy(alpha = 0.3f)
                        )
                    }
                    // Keys must be unique within a LazyColumn, so two entries with the same index
                    // would make it throw; paragraphIndex is the entry's list position, which
                    // differs from item.index once nested items share an entry.
                    itemsIndexed(article.content, key = { _, item -> item.index }) { paragraphIndex, item ->
                        // Last paragraph - add tracker
                        if (paragraphIndex == article.content.size - 1) {
                            // It is composed before that paragraph's content.
                            ReadingCntTrackerView(screenHeight.floatValue)
                        }

                        // Each entry receives the same shared state objects, so a tap in any
                        // paragraph updates the one word card and reading position.
                        articleViewContentView(
                            screenHeight,
                            activePIndex,
                            articleSettingModel,
                            viewModel,
                            highlighted,
                            phraseViewModel,
                            articleId,
                            audioViewModel,
                            sentenceAnalysisModel,
                            noteAndHighlightModel,
                            focusManager,
                            isAnySelected,
                            isShowArticleTranslation,
                            wordToGet,
                            wordIndex,
                            wordPIndex,
                            wordContext,
                            paragraphIndex,
                            item
                        )
                    }
                    // Finish button is the last list item, so it appears only after scrolling past
                    // every entry.
                    item {
                        articleViewFinishReadingButtonView(modifier = Modifier.padding(top = 30.dp, bottom = 20.dp))
                    }
                }
            }
            // The audio bar sits below the list inside the Column, shrinking the list while shown.
            if (viewModel.isShowAudioView) {
                articleViewAudioView(viewModel, audioViewModel)
            }
        }
        // Phrase view is drawn over the Column; the word card below is drawn over it if both are
        // shown.
        if (viewModel.isShowPhraseView) {
            PhraseView(phraseViewModel = phraseViewModel, articleViewModel = viewModel)
        }
        // The card reads the tapped word's values at this recomposition, so a new tap refreshes
        // it.
        if (viewModel.isShowWordInfo) {
            articleViewWordInfoView(
                viewModel,
                articleSettingModel,
                articleId,
                wordToGet.value,
                wordIndex.intValue,
                wordPIndex.intValue,
                wordContext.value
            )
        }
        // Composed last in the Box, so the guide draws above every other part.
        ArticleGuideView()
    }
}

/**
 * 顶栏：返回、收藏、翻译开关、朗读和阅读设置
 */
@Composable
private fun articleViewTopBarView(
    viewModel: IArticleViewModel,
    collectModel: CollectViewModel,
    articleId: Int,
    audioViewModel: ArticleAudioViewModel,
    isShowArticleTranslation: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // Read here for the settings menu flag; the other values come in as parameters.
    val articleSettingModel = ArticleSettingModel.shared
    Row(
        modifier = modifier.fillMaxWidth().padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Same action as system back.
        IconButton(onClick = { ViewLogicManager.shared.closeArticleView() }) {
            Icon(
                painter = painterResource(R.drawable.arrow_back_ios),
                contentDescription = "返回",
                modifier = Modifier.size(18.dp),
            )
        }
        // Pushes the remaining buttons to the right edge.
        Spacer(Modifier.weight(1f))
        // Star and tint follow collectModel.isCollected; the tap leaves toggling to the model.
        IconButton(onClick = { collectModel.handleCollectStatus(articleId) }) {
            Icon(
                imageVector = if (collectModel.isCollected) Icons.Default.Star else Icons.Outlined.StarOutline,
                contentDescription = "文章收藏",
                tint = if (collectModel.isCollected) yellow else Color.Gray
            )
        }
        // Flips the state and persists it at once, so the next opening starts with the same
        // choice.
        IconButton(onClick = {
            isShowArticleTranslation.value = !isShowArticleTranslation.value
            DeviceManager.shared.userDefaultManager.isShowArticleTranslation = isShowArticleTranslation.value
        }) {
            Icon(
                imageVector = Icons.Outlined.Translate,
                contentDescription = "显示翻译",
                tint = if (isShowArticleTranslation.value) orange else Color.Gray
            )
        }
        // The audio bar toggles only once audio is ready; otherwise a notice flag is raised and
        // nothing else changes.
        IconButton(onClick = {
            if (audioViewModel.isReady) {
                viewModel.isShowAudioView = !viewModel.isShowAudioView
            } else {
                NoticeViewModel.shared.isShowAudioNotReady = true
            }
        }) {
            Icon(
                imageVector = Icons.Outlined.Headphones,
                contentDescription = "朗读",
                tint = if (viewModel.isShowAudioView) orange else Color.Gray
            )
        }
        // The menus drop down from this box, and the red dot marks a setting guide not yet seen.
        Box {
            // finishSettingGuide is called before the menu flag is set.
            IconButton(onClick = {
                ArticleGuideManager.shared.finishSettingGuide()
                articleSettingModel.isShowMenu = true
            }) {
                Icon(imageVector = Icons.Outlined.Settings, contentDescription = "阅读设置", tint = Color.Gray)
            }
            // Placed in the button's Box and aligned top end, so it sits on the settings icon.
            ArticleSettingGuideView(Modifier.align(Alignment.TopEnd).padding(10.dp))
            // Both menus are composed in the same Box as the settings button they belong to.
            ArticleMenuView()
            FontPickerMenuView()
        }
    }
}

/**
 * Title (tappable words like any paragraph, translation key "-1"), cover and a two-line summary
 * that expands on a tap.
 */
@Composable
fun articleViewUpperView(
    dm: DeviceManager,
    viewModel: IArticleViewModel,
    highlighted: String,
    articleSettingModel: ArticleSettingModel,
    phraseViewModel: ArticlePhraseViewModel,
    articleId: Int,
    audioViewModel: ArticleAudioViewModel,
    sentenceAnalysisModel: ArticleSentenceAnalysisModel,
    noteAndHighlightModel: ArticleNoteAndHighlightModel,
    focusManager: FocusManager,
    isAnySelected: MutableState<Boolean>,
    isShowArticleTranslation: MutableState<Boolean>,
    wordToGet: MutableState<String>,
    wordIndex: MutableIntState,
    wordPIndex: MutableIntState,
    wordContext: MutableState<String>,
    isExpandedSummary: MutableState<Boolean>
) {
    // Returns without drawing when no article is loaded; ArticleView only calls this after
    // checking article is non-null.
    val article = viewModel.article ?: return
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 15.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        // Index -1 and type "title" give the title style and no audio button, since hasAudio needs
        // an index of 0 or more; word taps on the title report paragraph index -1.
        articleViewParagraphView(
            Paragraph(-1, "title", article.title), viewModel, highlighted, articleSettingModel, phraseViewModel,
            articleId, audioViewModel, sentenceAnalysisModel, noteAndHighlightModel, focusManager, isAnySelected,
            isShowArticleTranslation, wordToGet, wordIndex, wordPIndex, wordContext
        )
        // Cover image scaled to the full width; the small placeholder replaces it when loading
        // fails.
        AsyncImage(
            model = article.image,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.FillWidth,
            error = painterResource(R.drawable.place_holder_small)
        )
        // An empty summary draws nothing; when expanded, maxLines Int.MAX_VALUE removes the limit.
        if (viewModel.summary.isNotEmpty()) {
            Text(
                text = viewModel.summary,
                modifier = Modifier.clickable { isExpandedSummary.value = !isExpandedSummary.value },
                color = Color.Gray,
                fontSize = articleSettingModel.translateFontSize.sp,
                maxLines = if (isExpandedSummary.value) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * One entry of the article: an image, a list or quote of nested paragraphs, or a paragraph. The
 * entry crossing the upper third of the screen is the one being read.
 */
@Composable
fun articleViewContentView(
    screenHeight: MutableFloatState,
    activePIndex: MutableIntState,
    articleSettingModel: ArticleSettingModel,
    viewModel: IArticleViewModel,
    highlighted: String,
    phraseViewModel: ArticlePhraseViewModel,
    articleId: Int,
    audioViewModel: ArticleAudioViewModel,
    sentenceAnalysisModel: ArticleSentenceAnalysisModel,
    noteAndHighlightModel: ArticleNoteAndHighlightModel,
    focusManager: FocusManager,
    isAnySelected: MutableState<Boolean>,
    isShowArticleTranslation: MutableState<Boolean>,
    wordToGet: MutableState<String>,
    wordIndex: MutableIntState,
    wordPIndex: MutableIntState,
    wordContext: MutableState<String>,
    paragraphIndex: Int,
    item: Paragraph
) {
    // One lambda wires every parameter, so list items, quote items and plain paragraphs render the
    // same way; each nested paragraph passes its own index.
    val paragraphView: @Composable (Paragraph) -> Unit = {
        articleViewParagraphView(
            it, viewModel, highlighted, articleSettingModel, phraseViewModel, articleId, audioViewModel,
            sentenceAnalysisModel, noteAndHighlightModel, focusManager, isAnySelected, isShowArticleTranslation,
            wordToGet, wordIndex, wordPIndex, wordContext
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp)
            .onGloballyPositioned {
                // Worked example: with a view height of 2400 the line is at 800; an entry at top
                // 700 and 300 high spans 700 to 1000, so it becomes active, while one starting at
                // 820 does not.
                val line = screenHeight.floatValue / 3
                val top = it.positionInRoot().y
                // This modifier comes after the padding, so the measured area excludes the 20dp
                // top padding; while the line falls in such a gap or on the header, activePIndex
                // keeps its last value.
                if (top <= line && top + it.size.height > line) {
                    // For a list or quote this records the entry's own index, not the nested
                    // item's.
                    activePIndex.intValue = item.index
                }
            },
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // Unknown types fall through to a plain paragraph, which applies its own styling by type;
        // for "img", content is used as the image model.
        when (item.type) {
            "img" -> AsyncImage(
                model = item.content,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.FillWidth,
                error = painterResource(R.drawable.place_holder_small)
            )
            "ol", "ul" -> decodeFromParagraphList(item.content).forEachIndexed { i, sub ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Ordered lists number from the position within the list, 1., 2., 3., not from
                    // paragraph indexes; unordered lists use a bullet. The marker uses the body
                    // font and size.
                    Text(
                        text = if (item.type == "ol") "${i + 1}." else "•",
                        fontSize = articleSettingModel.fontSize.sp,
                        fontFamily = articleSettingModel.fontFamily
                    )
                    // The nested paragraph keeps its own index, so its translation, phrases, audio
                    // and highlights are found under that index.
                    paragraphView(sub)
                }
            }
            "blockquote" -> Row {
                // The bar has a fixed 40dp height and does not follow the quote's height.
                Box(Modifier.width(4.dp).height(40.dp).background(Color.Gray.copy(alpha = 0.3f)))
                Column(
                    modifier = Modifier.padding(start = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // Quote content is decoded into a list of nested paragraphs, each drawn with
                    // 20dp between them.
                    decodeFromParagraphList(item.content).forEach { paragraphView(it) }
                }
            }
            else -> paragraphView(item)
        }
    }
}

/**
 * A paragraph through AText, with its translation, phrases, audio, sentence analyses and notes.
 */
@Composable
private fun articleViewParagraphView(
    item: Paragraph,
    viewModel: IArticleViewModel,
    highlighted: String,
    articleSettingModel: ArticleSettingModel,
    phraseViewModel: ArticlePhraseViewModel,
    articleId: Int,
    audioViewModel: ArticleAudioViewModel,
    sentenceAnalysisModel: ArticleSentenceAnalysisModel,
    noteAndHighlightModel: ArticleNoteAndHighlightModel,
    focusManager: FocusManager,
    isAnySelected: MutableState<Boolean>,
    isShowArticleTranslation: MutableState<Boolean>,
    wordToGet: MutableState<String>,
    wordIndex: MutableIntState,
    wordPIndex: MutableIntState,
    wordContext: MutableState<String>
) {
    // Translations, analyses and phrases are looked up by this index as a string; highlights by
    // the Int itself.
    val pIndex = item.index
    val fontSize = articleSettingModel.fontSize
    // Line height is 1.6 times the font size. With fontSize 18: body 18sp on 28.8sp, title 24sp on
    // 33.6sp (1.4 times), h1 22sp, h2 20sp.
    val baseStyle = TextStyle(
        color = Color.Black,
        fontSize = fontSize.sp,
        fontFamily = articleSettingModel.fontFamily,
        lineHeight = (fontSize * 1.6).sp
    )
    val style = when (item.type) {
        "title" -> baseStyle.copy(fontSize = (fontSize + 6).sp, fontWeight = FontWeight.Bold, lineHeight = ((fontSize + 6) * 1.4).sp)
        "h1" -> baseStyle.copy(fontSize = (fontSize + 4).sp, fontWeight = FontWeight.Bold)
        "h2" -> baseStyle.copy(fontSize = (fontSize + 2).sp, fontWeight = FontWeight.Bold)
        "bold" -> baseStyle.copy(fontWeight = FontWeight.Bold)
        "incline" -> baseStyle.copy(fontStyle = FontStyle.Italic)
        "underline" -> baseStyle.copy(textDecoration = TextDecoration.Underline)
        "mark" -> baseStyle.copy(background = orange.copy(alpha = 0.15f))
        else -> baseStyle
    }
    // A null result means no translation for this paragraph, so hasTranslate is false and an empty
    // string is passed.
    val translate = viewModel.translate?.get(pIndex.toString())
    // Empty list when the paragraph has no analyses.
    val sentenceAnalysisList = sentenceAnalysisModel.sentenceAnalysisMap[pIndex.toString()] ?: listOf()

    // All taps inside the text come back through these callbacks, which write the shared state or
    // open other views.
    AText(
        text = item.content,
        highlightedWord = highlighted,
        // Looked-up words are marked only while the setting asks for it.
        highlightedIndexes = if (DeviceManager.shared.userDefaultManager.isHighlightWordSearched) viewModel.highlightMap[pIndex] else null,
        style = style,
        translate = translate ?: "",
        translateFontSize = articleSettingModel.translateFontSize,
        hasTranslate = translate != null,
        showTranslate = isShowArticleTranslation.value,
        onClickWord = { word, index ->
            wordToGet.value = word
            wordIndex.intValue = index
            wordPIndex.intValue = pIndex
            wordContext.value = item.content
            viewModel.isShowWordInfo = true
        },
        hasParagraphPhrases = !phraseViewModel.phrases[pIndex.toString()].isNullOrEmpty(),
        onClickParagraphPhrases = {
            phraseViewModel.articleID = articleId
            phraseViewModel.pIndex = pIndex
            viewModel.isShowPhraseView = true
        },
        hasAudio = pIndex >= 0 && !viewModel.noAudioPIndexList.contains(pIndex),
        // The paragraph being read aloud gets a light background.
        isHighlighted = audioViewModel.isPlaying && audioViewModel.paragraphPlaying == pIndex,
        onClickAudio = {
            if (audioViewModel.isReady) {
                // Starts this paragraph and opens the audio bar so its controls appear.
                audioViewModel.playParagraph(pIndex)
                viewModel.isShowAudioView = true
            } else {
                // Same not-ready notice as the top bar's headphones button.
                NoticeViewModel.shared.isShowAudioNotReady = true
            }
        },
        sentenceAnalysisList = sentenceAnalysisList,
        onClickSentenceAnalysis = { start, end ->
            sentenceAnalysisList.firstOrNull { start < it.end && end > it.start }?.let {
                // The first analysis whose range overlaps the tapped one is opened: with an
                // analysis at 10 to 30, a tap on 25 to 28 overlaps, but 30 to 35 does not since
                // end is exclusive. Collect state is checked and saved with the analysis's own
                // bounds, not the tapped ones.
                ViewLogicManager.shared.openSentenceAnalysisView(
                    it.sentenceAnalysis,
                    false,
                    articleId,
                    pIndex,
                    it.start,
                    it.end,
                    sentenceAnalysisModel.checkSentenceAnalysisCollect(pIndex, it.start, it.end)
                ) { isCollect ->
                    sentenceAnalysisModel.updateSentenceAnalysisCollect(isCollect, articleId, pIndex, it.start, it.end)
                }
            }
        },
        userHighlights = noteAndHighlightModel.highlights[pIndex],
        onClickNoteAndHighlight = { start, end ->
            // A selection over an existing highlight opens that highlight.
            val exist = noteAndHighlightModel.findMaxOverlapHighlight(pIndex, start, end)
            if (exist != null) {
                // The overlap that findMaxOverlapHighlight picks decides which saved highlight
                // opens.
                ViewLogicManager.shared.openExistNoteAndHighlightView(exist)
            } else {
                // substring needs 0 ≤ start ≤ end ≤ the content length, otherwise it throws; the
                // selected text goes with the new note.
                ViewLogicManager.shared.openNewNoteAndHighlightView(articleId, pIndex, start, end, item.content.substring(start, end))
            }
        },
        focusManager = focusManager,
        isAnySelection = isAnySelected
    )
}

/**
 * Composed with the last paragraph. Once it is on screen the article counts as read; the tracker
 * records that once, and only after more than a minute of reading.
 */
@Composable
fun ReadingCntTrackerView(screenHeight: Float) {
    // A 1dp strip placed in the last entry's list item before its content; screenHeight is passed
    // by value, so it is 0 until the outer Box has been laid out.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .onGloballyPositioned {
                // True whenever the strip's top is above the view's bottom, including after it
                // scrolls off the top with a negative y, and checked again on every layout pass.
                if (it.positionInRoot().y < screenHeight) {
                    ReadingTimeTracker.shared.finishReading()
                }
            }
    )
}

/**
 * 完成阅读按钮：阅读时间太短时只提示
 */
@Composable
fun articleViewFinishReadingButtonView(modifier: Modifier) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // A readingTime of 60 or less only raises a notice; above it, reading is finished and the
        // finish view opens.
        Box(
            modifier = Modifier
                .clickScaleAnimation(onClick = {
                    val tracker = ReadingTimeTracker.shared
                    if (tracker.readingTime <= 60) {
                        NoticeViewModel.shared.isShowReadingTimeNotEnough = true
                    } else {
                        // Finished before the view flag is set.
                        tracker.finishReading()
                        ViewStateModel.shared.isShowFinishReadingView = true
                    }
                })
                .background(Brush.verticalGradient(listOf(Color(0xFFFFB77C), orange)), RoundedCornerShape(10.dp))
                .size(150.dp, 40.dp),
            contentAlignment = Alignment.Center
        ) {
            // Label inside a fixed 150 by 40dp gradient button.
            Text(text = "完成阅读", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * 朗读控制栏：上一段、播放/暂停、下一段、速度、模式
 */
@Composable
private fun articleViewAudioView(viewModel: IArticleViewModel, audioViewModel: ArticleAudioViewModel) {
    // Runs each time the bar appears, since hiding it removes it from composition; the player is
    // prepared only when nothing is playing.
    LaunchedEffect(Unit) {
        if (!audioViewModel.isPlaying) audioViewModel.preparePlayer()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(orange.copy(alpha = 0.08f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // paragraphPlaying is zero-based, so 0 is shown as paragraph 1.
        Text(text = "第${audioViewModel.paragraphPlaying + 1}段", fontSize = 14.sp, color = Color.Gray)
        Spacer(Modifier.weight(1f))
        // Disabled while the first paragraph plays, so there is no earlier one to jump to.
        IconButton(onClick = { audioViewModel.playPrevious() }, enabled = !audioViewModel.isFirstParagraphPlaying()) {
            Icon(Icons.Outlined.SkipPrevious, contentDescription = "上一段")
        }
        // Icon and description follow isPlaying.
        IconButton(onClick = { audioViewModel.togglePlayPause() }) {
            Icon(
                if (audioViewModel.isPlaying) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                contentDescription = if (audioViewModel.isPlaying) "暂停" else "播放",
                tint = orange
            )
        }
        // Disabled on the last paragraph, mirroring the previous button.
        IconButton(onClick = { audioViewModel.playNext() }, enabled = !audioViewModel.isLastParagraphPlaying()) {
            Icon(Icons.Outlined.SkipNext, contentDescription = "下一段")
        }
        // Each tap moves on to the next speed or mode, wrapping around at the end.
        Text(
            text = audioViewModel.playSpeed.displayName,
            modifier = Modifier.clickable {
                // Wraps with modulo: with n speeds, ordinal n-1 gives (n-1+1) % n = 0, the first
                // speed.
                audioViewModel.modifyPlaySpeed(PlaySpeed.entries[(audioViewModel.playSpeed.ordinal + 1) % PlaySpeed.entries.size])
            }.padding(8.dp),
            fontSize = 14.sp
        )
        Row(
            modifier = Modifier.clickable {
                // Same wrapping for the play mode.
                audioViewModel.modifyPlayMode(PlayMode.entries[(audioViewModel.playMode.ordinal + 1) % PlayMode.entries.size])
            }.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(audioViewModel.playMode.icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(text = audioViewModel.playMode.displayName, fontSize = 14.sp)
        }
        // Unlike the top bar's headphones button, which only hides the bar, this stops the player
        // as well.
        IconButton(onClick = {
            audioViewModel.stopPlayer()
            viewModel.isShowAudioView = false
        }) {
            Icon(Icons.Outlined.Close, contentDescription = "关闭朗读")
        }
    }
}

/**
 * Card of the tapped word: its sense here, phonetics, translations, and stars to collect it and to
 * mark it in the article. A tap outside closes it.
 */
@Composable
private fun articleViewWordInfoView(
    viewModel: IArticleViewModel,
    articleSettingModel: ArticleSettingModel,
    articleId: Int,
    word: String,
    wIndex: Int,
    pIndex: Int,
    wordContext: String
) {
    // Keyed on word, word index and paragraph, so tapping a different word creates a new view
    // model and the effect below fetches again; the same word at the same place reuses it.
    val wordViewModel: IWordViewModel = remember(word, wIndex, pIndex) { WordViewModel() }

    // Keyed on the view model, so the fetches run once per tapped word.
    LaunchedEffect(wordViewModel) {
        wordViewModel.wordInArticle = word
        // Both general info and the sense in this paragraph's context are requested for the same
        // position.
        wordViewModel.fetchWordInfoV2(word, articleId, pIndex, wIndex)
        wordViewModel.fetchWordInfoInContext(word, articleId, pIndex, wIndex, wordContext)
        // The server marks a looked-up word, so it is marked here too.
        viewModel.addWordInHighlight(pIndex, wIndex)
    }
    // Runs when wordInfo arrives or changes; a null value plays nothing.
    LaunchedEffect(wordViewModel.wordInfo) {
        val wordInfo = wordViewModel.wordInfo ?: return@LaunchedEffect
        // Settings other than UK and US match no branch, so nothing plays automatically.
        when (articleSettingModel.playWordPronAuto) {
            ConstantsPlayWordPronAuto.UK -> SoundPlayer.shared.play(wordInfo.ukSpeech)
            ConstantsPlayWordPronAuto.US -> SoundPlayer.shared.play(wordInfo.usSpeech)
        }
    }

    // Back closes only the card, not the article.
    BackHandler { viewModel.isShowWordInfo = false }

    val interactionSource = remember { MutableInteractionSource() }
    // Dimmed backdrop over the whole view; a tap on it closes the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Gray.copy(alpha = 0.5f))
            .clickable(interactionSource, indication = null) { viewModel.isShowWordInfo = false },
        contentAlignment = Alignment.BottomCenter
    ) {
        // The empty click on the card consumes taps, so they do not reach the backdrop and close
        // it.
        Column(
            modifier = Modifier
                .clickable(interactionSource, indication = null) {}
                .background(Color.White, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .fillMaxWidth()
                .padding(vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the tapped word until wordInfo is loaded.
                Text(text = wordViewModel.wordInfo?.returnPhrase ?: word, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The branch reads isHighlight before toggleIsHighlight flips it, so the article's
                // highlight map changes in the same direction as the toggle.
                IconButton(onClick = {
                    if (wordViewModel.isHighlight) viewModel.deleteWordInHighlight(pIndex, wIndex) else viewModel.addWordInHighlight(pIndex, wIndex)
                    wordViewModel.toggleIsHighlight(articleId, pIndex, wIndex)
                }) {
                    Icon(
                        Icons.Outlined.BorderColor,
                        contentDescription = "单词高亮",
                        tint = if (wordViewModel.isHighlight) orange else Color.Gray
                    )
                }
                // Collecting sends the paragraph index along with the article.
                IconButton(onClick = { wordViewModel.handleCollectStatus(articleId, pIndex) }) {
                    Icon(
                        if (wordViewModel.isCollected) Icons.Filled.Star else Icons.Outlined.StarOutline,
                        contentDescription = "收藏",
                        modifier = Modifier.size(28.dp),
                        tint = if (wordViewModel.isCollected) yellow else Color.Gray
                    )
                }
            }
            // The context sense is shown only when non-empty, in orange above the general
            // information.
            if (wordViewModel.wordInfoInContext.isNotEmpty()) {
                Text(
                    text = wordViewModel.wordInfoInContext,
                    modifier = Modifier.padding(horizontal = 15.dp),
                    color = orange,
                    fontSize = 17.sp
                )
            }
            // Phonetics and translations read from the same view model, so they fill in as its
            // fetches complete.
            WordSpeechView(wordViewModel)
            WordTranslationView(wordViewModel)
        }
    }
}
