package com.valrofen.reading.Dal.Article

/**
 * Builds an Article from only title, cover picture and content.
 */
fun articleEnToArticle(from: ArticleEn): Article {
    return Article(from.title, from.coverPic, from.content)
}
