/*
 * Maps decoded article, word and phrase records to app-side forms, one output per input in order,
 * copying fields and adding a random UUID, a parsed creation Date or a fresh collect model.
 */
package com.valrofen.reading.Dal

import com.valrofen.reading.Dal.Article.ArticleInfo
import com.valrofen.reading.Dal.Article.ArticleInfoWithoutId
import com.valrofen.reading.Dal.Article.CollectViewModel
import com.valrofen.reading.Dal.Phrase.PhraseCollectItem
import com.valrofen.reading.Dal.Phrase.PhraseCollectItemWithCollectModel
import com.valrofen.reading.Dal.Phrase.PhraseCollectModel
import com.valrofen.reading.Dal.Word.WordCollectInfo
import com.valrofen.reading.Dal.Word.WordCollectInfoWithId

import java.time.OffsetDateTime
import java.util.Date
import java.util.UUID

// 为每篇文章补上本地 id 和 collect_model
fun articleInfoAddIdAndCollectModel(from: List<ArticleInfoWithoutId>): List<ArticleInfo> {
    return from.map {
        // createdAt must be ISO-8601 text with a UTC offset, otherwise OffsetDateTime.parse throws
        // and the whole mapping fails.
        ArticleInfo(
            UUID.randomUUID(),
            it.articleID,
            it.titleEn,
            it.titleCn,
            it.coverImageUrl,
            it.tagsOriginal,
            it.wordCnt,
            it.difficulty,
            Date.from(OffsetDateTime.parse(it.createdAt).toInstant()),
            CollectViewModel(),
        )
    }
}

/**
 * Each call yields new random ids, so mapping the same list twice gives items that differ only by
 * id.
 */
fun wordCollectInfoAddId(from: List<WordCollectInfo>): List<WordCollectInfoWithId> {
    return from.map {
        WordCollectInfoWithId(
            id = UUID.randomUUID(),
            word = it.word,
            articleId = it.articleId,
            paragraphIndex = it.paragraphIndex,
            translation = it.translation,
            wordInArticle = it.wordInArticle
        )
    }
}

/**
 * Every phrase starts marked collected, because its new PhraseCollectModel gets isCollected set to
 * true; createdAt parsing throws on text without an offset.
 */
fun phraseCollectItemsAddCollectModel(from: List<PhraseCollectItem>): List<PhraseCollectItemWithCollectModel> {
    return from.map {
        PhraseCollectItemWithCollectModel(
            phrase = it.phrase,
            articleID = it.articleID,
            paragraphIndex = it.paragraphIndex,
            trans = it.trans,
            createdAt = Date.from(OffsetDateTime.parse(it.createdAt).toInstant()),
            collectModel = PhraseCollectModel().apply { this.isCollected = true }
        )
    }
}
