/*
 * Implements the chapter view-model interface with hard-coded data and no network or threading, so
 * screens can render in Compose previews. fetchBookChapter fills a three-paragraph chapter whose
 * middle paragraph is an image, and sets translations for the two text paragraphs. fetchHighlight
 * seeds paragraph 0. The add, delete and check methods follow the same map rules as the networked
 * view model, so highlight toggling behaves alike.
 */
package com.valrofen.reading.Dal.Book

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

class BookChapterViewModelPreview() : IBookChapterViewModel {

    override var bookChapter by mutableStateOf<BookChapter?>(null)

    override var translate: Map<String, String>? by mutableStateOf(null)

    override var isShowWordInfo by mutableStateOf(false)
    override var isShowPhraseView by mutableStateOf(false)
    override var isShowAudioView by mutableStateOf(false)

    // For preview purpose
    override var isFetchFinished by mutableStateOf(false)

    override var highlightMap: MutableMap<Int, SnapshotStateList<Int>> = mutableStateMapOf()


    /**
     * Stays empty even though paragraph 1 is an image, because nothing in this class computes it.
     */
    override var noAudioPIndexList: List<Int> = emptyList()

    override fun fetchBookChapter(chapterId: Int) {
        bookChapter = BookChapter(
            title = "Chapter 1: The Beginning",
            content = listOf(
                ChapterParagraph(
                    index =  0,
                    type =  "p",
                    content = "I am a student, 18-years-old. Will this work? Let's see!!"
                ),
                ChapterParagraph(
                    index =  1,
                    type =  "img",
                    content = "https://example.com/image.jpeg"
                ),
                ChapterParagraph(
                    index =  2,
                    type =  "p",
                    content =  "The sun was setting behind the mountains, " +
                            "casting long shadows across the valley."
                ),
            )
        )
        // Keys "0" and "2" match the text paragraphs; image paragraph 1 has no translation.
        translate = mapOf(
            "0" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "2" to "太阳在群山后面落下，长长的影子横跨山谷。"
        )
    }

    override fun fetchHighlight(chapterId: Int){
        // Replaces any existing list for paragraph 0 with words 1, 5 and 7 instead of merging.
        highlightMap[0] = mutableStateListOf(1, 5, 7)
    }

    override fun addWordInHighlight(pIndex: Int, wIndex: Int) {
        if(highlightMap[pIndex] == null) {
            highlightMap[pIndex] = mutableStateListOf<Int>()
        }

        if(!highlightMap[pIndex]!!.contains(wIndex)) {
            highlightMap[pIndex]!!.add(wIndex)
        }
    }
    override fun deleteWordInHighlight(pIndex: Int, wIndex: Int) {
        if(highlightMap[pIndex] != null) {
            highlightMap[pIndex]!!.removeAll { it == wIndex }
        }
    }
    override fun checkWordInHighlight(pIndex: Int, wIndex: Int) : Boolean {
        if(highlightMap[pIndex] == null) {
            return false
        }

        // Returns the same result as contains, e.g. true for paragraph 0, word 5 after
        // fetchHighlight.
        if(highlightMap[pIndex]!!.contains(wIndex)) {
            return true
        }else{
            return false
        }
    }
}
