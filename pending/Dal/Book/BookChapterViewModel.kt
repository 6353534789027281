package com.valrofen.reading.Dal.Book

// Convert `ChapterArticle` to `BookChapter`
fun chapterArticleToBookChapter(from: ChapterArticle): BookChapter {
    // The paragraph list is passed by reference rather than copied into the new object.
    return BookChapter(title = from.title, content = from.content)
}
