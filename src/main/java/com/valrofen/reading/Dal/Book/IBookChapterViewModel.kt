/*
 * Interface for a chapter reader's state: two fetch methods take a chapter id, and three highlight
 * methods check, add or delete by a paragraph and word index pair.
 */
package com.valrofen.reading.Dal.Book

import androidx.compose.runtime.snapshots.SnapshotStateList

interface IBookChapterViewModel {
    var isFetchFinished : Boolean
    var bookChapter: BookChapter?
    var isShowWordInfo: Boolean
    var isShowPhraseView: Boolean
    var isShowAudioView: Boolean
    var noAudioPIndexList: List<Int>
    /**
     * Each value is a Compose SnapshotStateList, so edits to it are observable by composables that
     * read it.
     */
    var highlightMap: MutableMap<Int, SnapshotStateList<Int>>
    var translate: Map<String, String>?
    fun fetchBookChapter(chapterId: Int)
    fun fetchHighlight(chapterId: Int)
    fun checkWordInHighlight(pIndex: Int, wIndex: Int): Boolean
    fun addWordInHighlight(pIndex: Int, wIndex: Int)
    fun deleteWordInHighlight(pIndex: Int, wIndex: Int)
}
