/*
 * Draws an editor's-choice block for one section: a header row, a gradient divider and up to three
 * article cards, stacked in a column. The section string is the key into state held by the shared
 * EditorChoiceViewModel and ShowArticleModel singletons, so every instance reads and writes the
 * same objects. Tapping the header link or a card does not navigate directly; it writes fields on
 * those shared models and then sets a show flag.
 */
package com.valrofen.reading.View.Article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrofen.reading.Dal.Article.EditorChoiceViewModel
import com.valrofen.reading.Dal.ShowArticleModel
import com.valrofen.reading.Dal.ViewStateModel
import com.valrofen.reading.Manager.DeviceManager

@Composable
fun EditorChoiceView(
    section: String,
    modifier: Modifier = Modifier
) {
    // Both models are process-wide singletons, so changes made here are seen by every other user
    // of them.
    val model = EditorChoiceViewModel.shared
    val showModel = ShowArticleModel.shared

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        topBarView(model, section, Modifier.padding(horizontal = 10.dp))
        decorDividerView(section)
        recommendListView(model, section, showModel)
    }
}

@Composable
private fun topBarView(
    model: EditorChoiceViewModel,
    section: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // The section is matched against each entry's rawValue; if none matches, the icon falls
        // back to an empty string, like a missing name at the next Text.
        val sectionEnum = EditorChoiceSection.entries.find { it.rawValue == section }
        Text(
            text = sectionEnum?.icon ?: "",
            color = Color.Black,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = model.sectionNames[section] ?: "",
            color = Color.Black,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer takes all free width, pushing the link text to the row's trailing
        // edge.
        Spacer(Modifier.weight(1f))
        Text(
            text = "查看编辑精选 >",
            modifier = Modifier.clickable {
                // currentSection is written before the flag, so the section is already recorded
                // when isShowEditorChoiceListView turns true.
                model.currentSection = section
                ViewStateModel.shared.isShowEditorChoiceListView = true
            },
            color = Color.Black.copy(alpha = 0.7f),
            fontSize = 16.sp
        )
    }
}

@Composable
private fun recommendListView(
    model: EditorChoiceViewModel,
    section: String,
    showModel: ShowArticleModel,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(horizontal = 10.dp).padding(vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A section with no entry renders no cards. take(3) caps the list: five infos give three
        // cards, two infos give two.
        model.articleInfos[section]?.take(3)?.forEach { info ->
            ArticleCardView(
                info = info,
                model = info.collectModel,
                modifier = Modifier.clickable {
                    // reset() runs before this card's fields are assigned, so it cannot overwrite
                    // them. isShowArticle is set last, after articleId and collectModel hold this
                    // card's values.
                    showModel.reset()
                    showModel.articleId = info.articleID
                    showModel.collectModel = info.collectModel
                    showModel.isShowArticle = true
                }
            )
        }
    }
}

@Composable
private fun decorDividerView(
    section: String,
    modifier: Modifier = Modifier
) {
    // The gradient fades from the section's color to transparent. An unknown section gives a fully
    // transparent line, and the divider's own color is transparent so only the gradient shows.
    val sectionEnum = EditorChoiceSection.entries.find { it.rawValue == section }
    HorizontalDivider(
        modifier = modifier.padding(horizontal = 12.dp).background(
            Brush.horizontalGradient(
                listOf(sectionEnum?.color ?: Color.Transparent, Color.Transparent)
            )
        ),
        thickness = 2.dp,
        color = Color.Transparent
    )
}

@Preview(showBackground = true)
@Composable
fun EditorChoiceViewPreview() {
    // The preview flag is set before the view is composed.
    DeviceManager.shared.isPreview = true

    EditorChoiceView("technology")
}
