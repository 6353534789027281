// Stand-in replacement for the app's backend (for tests and local runs): the model of the data
// file stubs/server/content.json (articles, editor's choice, today's list, one book chapter and a
// small dictionary) and the views the endpoints build from it. Paragraph indexes, word counts,
// translation keys and media URLs are derived here, not written in the file.
package stubs.server

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable class ContentFile(
    @SerialName("_about") val about: String = "",
    val tags: List<TagEntry>,
    val today: List<Int>,
    @SerialName("editor_choice") val editorChoice: List<SectionEntry>,
    val articles: List<ArticleEntry>,
    val chapter: ChapterEntry,
    val words: List<WordEntry>,
)
@Serializable class TagEntry(val key: String, val value: String)
@Serializable class SectionEntry(val key: String, val value: String, val articles: List<Int>)
@Serializable class ArticleEntry(
    val id: Int, val title: String, @SerialName("title_cn") val titleCn: String, val summary: String,
    val tags: List<String>, val difficulty: Int, @SerialName("created_at") val createdAt: String,
    val paragraphs: List<ParagraphEntry>,
)
/** type "p" (default), "h1", "h2", "img" (no text; the server serves a picture), or "ol"/"ul"/"blockquote" with items. */
@Serializable class ParagraphEntry(
    val type: String = "p", val text: String = "", val translation: String = "",
    val phrases: List<PhraseEntry> = emptyList(), val sentences: List<SentenceEntry> = emptyList(),
    val items: List<ParagraphEntry> = emptyList(),
)
@Serializable class PhraseEntry(val phrase: String, val translation: String)
/** text must be an exact substring of its paragraph; the server computes index_boundary. */
@Serializable class SentenceEntry(val text: String, val parse: ParseEntry)
@Serializable class ParseEntry(
    val main: List<MainEntry>, val modifiers: List<ModifierEntry>, val split: List<SplitEntry>,
    val translation: String, val pattern: String, @SerialName("hard_point") val hardPoint: String,
)
@Serializable class MainEntry(val trunk: String, val subject: String, val predicate: String, val `object`: String)
@Serializable class ModifierEntry(val pattern: String, val content: String, val function: String)
@Serializable class SplitEntry(val text: String, val type: String)
@Serializable class ChapterEntry(val id: Int, val title: String, @SerialName("title_cn") val titleCn: String, val paragraphs: List<ParagraphEntry>)
@Serializable class WordEntry(val word: String, val us: String, val uk: String, val senses: List<String>, val forms: List<FormEntry> = emptyList())
@Serializable class FormEntry(val name: String, val value: String)

/** Words as the app counts them (C1): only `[\w'-]+` runs, numbered from 0 per paragraph. */
private val WORD = Regex("[\\w'-]+")
fun wordsOf(text: String): List<String> = WORD.findAll(text).map { it.value }.toList()

/** A paragraph with its global index; containers (ol/ul/blockquote) hold indexed items. */
class Para(val index: Int, val entry: ParagraphEntry, val items: List<Para>) {
    val type get() = entry.type
    val isContainer get() = entry.type in CONTAINERS
    companion object { val CONTAINERS = setOf("ol", "ul", "blockquote") }
}

/** Numbers paragraphs as the app does: an "ol" at 8 holds items 8, 9, 10 and the next one is 11. */
fun numberParagraphs(entries: List<ParagraphEntry>): List<Para> {
    var next = 0
    return entries.map { e ->
        if (e.type in Para.CONTAINERS) {
            val start = next
            val items = e.items.map { Para(next++, it, emptyList()) }
            if (items.isEmpty()) next++
            Para(start, e, items)
        } else Para(next++, e, emptyList())
    }
}

class Article(val entry: ArticleEntry) {
    val id get() = entry.id
    val top: List<Para> = numberParagraphs(entry.paragraphs)
    /** Every indexed paragraph that carries text or a picture (container items, not containers). */
    val leaves: List<Para> = top.flatMap { if (it.isContainer) it.items else listOf(it) }
    val lastIndex: Int = leaves.maxOfOrNull { it.index } ?: -1
    val wordCount: Int = leaves.sumOf { wordsOf(it.entry.text).size }
    fun text(pIndex: Int): String? = leaves.firstOrNull { it.index == pIndex }?.entry?.text
    fun translate(): Map<String, String> = translateOf(entry.titleCn, leaves)
}

fun translateOf(titleCn: String, leaves: List<Para>): Map<String, String> =
    linkedMapOf("-1" to titleCn) + leaves.filter { it.entry.translation.isNotEmpty() }.associate { it.index.toString() to it.entry.translation }

private val itemListJson = Json

/** Paragraph list for C1/J1; container content is a JSON string of its items. */
fun paragraphDtos(top: List<Para>, imageUrl: (Int) -> String): List<ParagraphDto> = top.map { p ->
    when {
        p.isContainer -> ParagraphDto(p.index, p.type, itemListJson.encodeToString(
            ListSerializer(ParagraphDto.serializer()), p.items.map { ParagraphDto(it.index, it.type, it.entry.text) }))
        p.type == "img" -> ParagraphDto(p.index, "img", imageUrl(p.index))
        else -> ParagraphDto(p.index, p.type, p.entry.text)
    }
}

class Content(val file: ContentFile) {
    val articles: Map<Int, Article> = file.articles.associate { it.id to Article(it) }
    val chapterTop: List<Para> = numberParagraphs(file.chapter.paragraphs)
    val chapterLeaves: List<Para> = chapterTop.flatMap { if (it.isContainer) it.items else listOf(it) }
    private val byWord: Map<String, WordEntry> = file.words.associateBy { it.word.lowercase() }
    private val byForm: Map<String, WordEntry> =
        file.words.flatMap { e -> e.forms.map { it.value.lowercase() to e } }.toMap()
    val words: List<WordEntry> get() = file.words

    init {
        require(articles.size == file.articles.size) { "duplicate article ids" }
        require(file.chapter.id !in articles) { "chapter id ${file.chapter.id} collides with an article id" }
        file.articles.forEach { java.time.OffsetDateTime.parse(it.createdAt) }
        val known = articles.keys
        (file.today + file.editorChoice.flatMap { it.articles }).forEach { require(it in known) { "unknown article id $it" } }
        for (a in articles.values) for (p in a.leaves) for (s in p.entry.sentences)
            require(p.entry.text.contains(s.text)) { "article ${a.id} paragraph ${p.index}: sentence not found: ${s.text}" }
    }

    /** Dictionary entry for a word or one of its listed forms, case-insensitive. */
    fun entry(word: String): WordEntry? = word.trim().lowercase().let { byWord[it] ?: byForm[it] }
    /** Base form of a word ("glaciers" -> "glacier"), or null when the dictionary lacks it. */
    fun lemma(word: String): String? = entry(word)?.word
    /** Name of the form the word is in ("复数", "过去式", ...), empty for a base word. */
    fun formNames(word: String): List<String> {
        val w = word.trim().lowercase()
        return file.words.flatMap { e -> e.forms.filter { it.value.lowercase() == w }.map { it.name } }
    }
    fun hasTextUnit(id: Int) = id in articles || id == file.chapter.id
    /** Text of paragraph [pIndex] of an article or of the chapter. */
    fun paragraphText(id: Int, pIndex: Int): String? =
        articles[id]?.text(pIndex) ?: if (id == file.chapter.id) chapterLeaves.firstOrNull { it.index == pIndex }?.entry?.text else null

    companion object {
        private val json = Json { ignoreUnknownKeys = false }
        fun load(file: File): Content = Content(json.decodeFromString(ContentFile.serializer(), file.readText(Charsets.UTF_8)))
    }
}
