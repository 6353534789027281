// PENDING: temporary placeholder; must be gone before landing.
package com.valrofen.reading.View.Article

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valrofen.reading.Dal.Article.CollectViewModel
import com.valrofen.reading.Dal.Article.IArticleViewModel

@Composable
fun ArticleView(viewModel: IArticleViewModel, collectModel: CollectViewModel, articleIdParam: Int, activeIndex: Int, highlighted: String, modifier: Modifier) {}
