/*
 * Implements IArticleViewModel without any network access, filling the same state with fixed data.
 * fetchArticle builds an article with many paragraph types, plus translations and a summary, and
 * ignores the id it is given. fetchHighlight marks three words in one paragraph. The add, delete
 * and check methods follow the same rules as the network model, so highlighting behaves the same
 * way against this data.
 */
package com.valrofen.reading.Dal.Article

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Has no shared instance; each caller constructs its own, so its state is separate from
 * ArticleViewModel.shared.
 */
class ArticleViewModelPreview: IArticleViewModel {

    /**
     * Starts null and stays null until fetchArticle runs.
     */
    override var article: Article? by mutableStateOf(null)
    override var translate: Map<String, String>? by mutableStateOf(null)
    override var summary by mutableStateOf("")
    override var isShowWordInfo: Boolean by mutableStateOf(false)
    override var isShowPhraseView: Boolean by mutableStateOf(false)
    override var isShowAudioView by mutableStateOf(false)
    /**
     * No method in this class sets it, so it stays false.
     */
    override var isFetchFinished: Boolean by mutableStateOf(false)
    /**
     * Same shape as the network model: a paragraph index mapped to a snapshot list of word
     * indexes.
     */
    override var highlightMap: MutableMap<Int, SnapshotStateList<Int>> = mutableStateMapOf()
    /**
     * fetchArticle does not fill this list here, so the image paragraph at index 1 is not recorded
     * in it.
     */
    override var noAudioPIndexList: List<Int> = emptyList<Int>()

    override fun fetchHighlight(articleId: Int) {
        // Replaces any list already at paragraph 4 instead of merging. After the call,
        // checkWordInHighlight(4, 5) is true and checkWordInHighlight(4, 2) is false.
        highlightMap[4] = mutableStateListOf(1, 5, 7)
    }
    override fun addWordInHighlight(pIndex: Int, wIndex: Int) {
        // Creates the list only when needed. Adding (4, 1) after fetchHighlight leaves [1, 5, 7]
        // unchanged, because 1 is already present.
        if (highlightMap[pIndex] == null) highlightMap[pIndex] = mutableStateListOf()
        if (!highlightMap[pIndex]!!.contains(wIndex)) {
            highlightMap[pIndex]!!.add(wIndex)
        }
    }
    override fun deleteWordInHighlight(pIndex: Int, wIndex: Int) {
        if (highlightMap[pIndex] != null) {
            // Removes every copy of the word. Deleting (4, 5) from [1, 5, 7] leaves [1, 7] and
            // keeps key 4.
            highlightMap[pIndex]!!.removeAll { it == wIndex }
        }
    }
    override fun checkWordInHighlight(pIndex: Int, wIndex: Int): Boolean {
        // A missing paragraph or a missing word both give false.
        if (highlightMap[pIndex] == null) return false
        if (highlightMap[pIndex]!!.contains(wIndex)) return true
        return false
    }

    /**
     * Sets article, translate and summary synchronously on the calling thread, with no coroutine
     * involved.
     */
    override fun fetchArticle(id: Int) {
        // Each paragraph carries its own index and a type string. The img paragraph holds an image
        // address instead of text. The ol, ul and blockquote paragraphs hold a JSON array of child
        // paragraphs as text. Each of these takes the index of its first child, and the children
        // carry 8 to 10, 11 to 13 and 14 to 16. So the outer indexes skip 9, 10, 12, 13, 15 and
        // 16.
        article = Article(
            "Glacier Collapse Destroys Swiss Mountain Village",
            "https://transcode-v2.app.engoo.com/image/fetch/f_auto,c_lfill,w_600,dpr_1/https://assets.app.engoo.com/organizations/5d2656f1-9162-461d-88c7-b2505623d8cb/images/5LoY8myf3au8ggjIHUleaq.jpeg",
            listOf(
                Paragraph(0, "p", "I am a student, 18-years-old. Will this work? Let's see!!"),
                Paragraph(1, "img", "https://transcode-v2.app.engoo.com/image/fetch/f_auto,c_lfill,w_600,dpr_1/https://assets.app.engoo.com/organizations/5d2656f1-9162-461d-88c7-b2505623d8cb/images/5LoY8myf3au8ggjIHUleaq.jpeg"),
                Paragraph(2, "h1", "I am a student, 18-years-old. Will this work? Let's see!!"),
                Paragraph(3, "h2", "I am a student, 18-years-old. Will this work? Let's see!!"),
                Paragraph(4, "bold", "I am a student, 18-years-old. Will this work? Let's see!!"),
                Paragraph(5, "mark", "I am a student, 18-years-old. Will this work? Let's see!!"),
                Paragraph(6, "incline", "I am a student, 18-years-old. Will this work? Let's see!!"),
                Paragraph(7, "underline", "I am a student, 18-years-old. Will this work? Let's see!!"),
                Paragraph(8, "ol", "\n" +
                        "                        [\n" +
                        "                            {\n" +
                        "                                \"index\": 8,\n" +
                        "                                \"type\": \"p\",\n" +
                        "                                \"content\": \"I am a student, 18-years-old. Will this work? Let's see!!\"\n" +
                        "                            },\n" +
                        "                            {\n" +
                        "                                \"index\": 9,\n" +
                        "                                \"type\": \"p\",\n" +
                        "                                \"content\": \"I am a student, 18-years-old. Will this work? Let's see!!\"\n" +
                        "                            },\n" +
                        "                            {\n" +
                        "                                \"index\": 10,\n" +
                        "                                \"type\": \"p\",\n" +
                        "                                \"content\": \"I am a student, 18-years-old. Will this work? Let's see!!\"\n" +
                        "                            }\n" +
                        "                        ]\n" +
                        "                    "),
                Paragraph(11, "ul", "\n" +
                        "                        [\n" +
                        "                            {\n" +
                        "                                \"index\": 11,\n" +
                        "                                \"type\": \"p\",\n" +
                        "                                \"content\": \"I am a student, 18-years-old. Will this work? Let's see!!\"\n" +
                        "                            },\n" +
                        "                            {\n" +
                        "                                \"index\": 12,\n" +
                        "                                \"type\": \"p\",\n" +
                        "                                \"content\": \"I am a student, 18-years-old. Will this work? Let's see!!\"\n" +
                        "                            },\n" +
                        "                            {\n" +
                        "                                \"index\": 13,\n" +
                        "                                \"type\": \"p\",\n" +
                        "                                \"content\": \"I am a student, 18-years-old. Will this work? Let's see!!\"\n" +
                        "                            }\n" +
                        "                        ]\n" +
                        "                    "),
                Paragraph(14, "blockquote", "\n" +
                        "                        [\n" +
                        "                            {\n" +
                        "                                \"index\": 14,\n" +
                        "                                \"type\": \"p\",\n" +
                        "                                \"content\": \"I am a student, 18-years-old. Will this work? Let's see!!\"\n" +
                        "                            },\n" +
                        "                            {\n" +
                        "                                \"index\": 15,\n" +
                        "                                \"type\": \"p\",\n" +
                        "                                \"content\": \"I am a student, 18-years-old. Will this work? Let's see!!\"\n" +
                        "                            },\n" +
                        "                            {\n" +
                        "                                \"index\": 16,\n" +
                        "                                \"type\": \"p\",\n" +
                        "                                \"content\": \"I am a student, 18-years-old. Will this work? Let's see!!\"\n" +
                        "                            }\n" +
                        "                        ]\n" +
                        "                    "),
            )
        )
        // Keys are paragraph indexes written as strings. Key -1 holds a translation of the title,
        // and there is no key 1, which is the image paragraph. Keys 8 to 16 cover the child
        // paragraphs inside the list and quote blocks, not only the outer indexes.
        translate = mapOf(
            "-1" to "冰山融化破坏了瑞士的山谷村庄",
            "0" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "2" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "3" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "4" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "5" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "6" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "7" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "8" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "9" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "10" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "11" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "12" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "13" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "14" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "15" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
            "16" to "我是一个18岁的学生。这会成功么？我们拭目以待！",
        )
        // Set directly here; the network model takes the summary from the response's
        // articleContent instead.
        summary = "这是一个测试的简介，默认只展示两行，点击的时候展示整个summary，需要观测一下UI是否和ios一致"
    }
}
