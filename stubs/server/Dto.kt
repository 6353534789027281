// Stand-in replacement for the app's backend (for tests and local runs): the JSON response
// classes. Property names are the exact wire keys the app decodes (see the @Serializable classes
// under src/main/java/com/valrofen/reading/Dal); every key is always written, nulls included.
@file:Suppress("PropertyName", "ConstructorParameterNaming")

package stubs.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// ---- login / signatures (A1–A5)
@Serializable data class TempSignatureResponse(val signature: String)
@Serializable data class RefreshSignatureResponse(val new_signature: String, val is_success: Boolean, val is_formal_user: Boolean)
@Serializable data class LoginCodeResponse(val is_success: Boolean, val time_to_next_code: Int)
@Serializable data class VerifyLoginResponse(val status: Int, val message: String, val signature: String)
@Serializable data class WechatLoginResponse(val status: Int, val signature: String, val is_new_user: Boolean, val is_temp_user_converted: Boolean)

// ---- article lists (B1–B4, E3, K2)
@Serializable data class ArticleInfo(
    val article_id: Int, val title_en: String, val title_cn: String, val cover_image_url: String,
    val tags_original: String, val word_cnt: Int, val difficulty: Int, val created_at: String,
)
@Serializable data class TagsResponse(val tags: List<Map<String, String>>)
@Serializable data class ArticleFeedResponse(val ArticleInfos: List<ArticleInfo>)
@Serializable data class EditorChoiceResponse(val Sections: List<Map<String, String>>, val ArticleInfos: Map<String, List<ArticleInfo>>)
@Serializable data class ArticleInfoPage(val article_infos: List<ArticleInfo>)

// ---- article reading (C1–C5, J1, J2)
@Serializable data class ParagraphDto(val index: Int, val type: String, val content: String)
@Serializable data class ArticleEnDto(val title: String, val cover_pic: String, val content: List<ParagraphDto>, val tags: List<String>)
@Serializable data class ArticleContentDto(val article: ArticleEnDto, val translate: Map<String, String>, val summary: String)
@Serializable data class ArticleResponse(val article_content: ArticleContentDto)
@Serializable data class WordHighlightDto(val p_index: Int, val w_index: Int)
@Serializable data class WordHighlightResponse(val highlighted: List<WordHighlightDto>?)
@Serializable data class AudioResponse(val audio_url_list: List<String>)
@Serializable data class PhraseDto(val phrase: String, val translation: String)
@Serializable data class PhraseHolder(val phrase_holder: Map<String, List<PhraseDto>>)
@Serializable data class ArticlePhraseResponse(val article_phrase: PhraseHolder)
@Serializable data class MainClauseDto(val Trunk: String, val Subject: String, val Predicate: String, val Object: String)
@Serializable data class ModifierDto(val Pattern: String, val Content: String, val Function: String)
@Serializable data class SplitPartDto(val Text: String, val Type: String, val TypeNumber: Int)
@Serializable data class SummaryDto(val SentencePattern: String, val HardPoint: String)
@Serializable data class SentenceAnalysisDto(
    val MainClause: List<MainClauseDto>, val ModifiersAndClauses: List<ModifierDto>,
    val SentenceSplit: List<SplitPartDto>, val Translate: String, val Summary: SummaryDto,
)
@Serializable data class SentenceParseDto(val index_boundary: List<Int>, val sentence_parse: SentenceAnalysisDto)
@Serializable data class SentenceParseHolder(val sentence_parses: Map<String, List<SentenceParseDto>>)
@Serializable data class SentenceParseResponse(val sentence_parse_holder: SentenceParseHolder)
@Serializable data class ChapterArticleDto(val title: String, val content: List<ParagraphDto>)
@Serializable data class ChapterHolder(val article: ChapterArticleDto, val translate: Map<String, String>)
@Serializable data class ChapterResponse(val chapter_content: ChapterHolder)

// ---- user collections (F3, G3, G4, H3, H4, I1, I2)
@Serializable data class PhraseCollectDto(val phrase: String, val article_id: Int, val paragraph_index: Int, val translation: String, val created_at: String)
@Serializable data class PhraseCollectResponse(val phrase_collect: List<PhraseCollectDto>)
/** sentence_analysis is stored verbatim as the app sent it (JSON null when absent). */
@Serializable data class SentenceCollectDto(
    val article_id: Int, val paragraph_index: Int, val start_offset: Int, val end_offset: Int,
    val sentence_analysis: JsonElement, val created_at: String,
)
@Serializable data class SentenceCollectResponse(val collects: List<SentenceCollectDto>)
@Serializable data class UserHighlightDto(
    val article_id: Int, val paragraph_index: Int, val start_offset: Int, val end_offset: Int,
    val highlighted_text: String, val mark_type: String, val mark_color: String, val note_content: String, val updated_at: String,
)
@Serializable data class HighlightPageResponse(val highlights: List<UserHighlightDto>)
@Serializable data class HighlightByArticleResponse(val highlights: Map<String, List<UserHighlightDto>>)
@Serializable data class WordCollectDto(val word: String, val article_id: Int, val paragraph_index: Int, val translation: String, val word_in_article: String, val create_time: String)
@Serializable data class WordCollectResponse(val words: List<WordCollectDto>?)

// ---- words (M, I3–I6)
@Serializable data class TrL(val i: List<String>)
@Serializable data class Tr(val l: TrL)
@Serializable data class TranslationDto(val tr: List<Tr>)
@Serializable data class WfPair(val name: String, val value: String)
@Serializable data class WfDto(val wf: WfPair)
@Serializable data class WordInfoDto(
    val us_phone: String, val uk_phone: String, val us_speech: String, val uk_speech: String,
    val trs: List<TranslationDto>, val wfs: List<WfDto>, val prototype: String, val return_phrase: String,
)
@Serializable data class WordInfoResponse(val word_info: WordInfoDto)
@Serializable data class WordInfoInContextResponse(val word_info_in_context: String)
@Serializable data class WordQuizContextDto(val article_id: Int, val paragraph_index: Int, val word_in_article: String)
@Serializable data class WordQuizDto(
    val word: String, val question: String, val question_type: Int, val options: List<String>,
    val answer: Int, val explanation: String, val context: WordQuizContextDto?,
)
@Serializable data class WordQuizResponse(val word_quiz_list: List<WordQuizDto>)
@Serializable data class WordToReviewStats(val today: Int, val tomorrow: Int)

// ---- statistics (K1, L1–L3)
@Serializable data class ReadingStatics(val reading_time_daily: List<Int>, val read_cnt_daily: List<Int>, val read_cnt: Int, val check_in_cnt: Int)
@Serializable data class ReadingStaticsResponse(val user_reading_statics: ReadingStatics)
@Serializable data class VocabularyStats(
    val weekly_newly_acquired_cnt: Int, val weekly_fortified_cnt: Int, val total_grasp_cnt: Int,
    val weekly_grasp_cnt: Int, val total_almost_grasp_cnt: Int,
    val weekly_newly_acquired_words: List<String>?, val weekly_fortified_words: List<String>?, val total_grasp_words: List<String>?,
)
@Serializable data class VocabularyStatsResponse(val vocabulary_stats: VocabularyStats)
@Serializable data class StarMap(
    val week_daily_grasp_cnt: List<Int>?, val level_stats: List<Int>?,
    val weekly_level_rise_stats: List<Int>?, val level_rise_require_days: List<Int>,
)
@Serializable data class StarMapResponse(val vocabulary_star_map: StarMap)
@Serializable data class StarMapWordDto(
    val word: String, val us_phone: String, val uk_phone: String, val us_speech: String, val uk_speech: String,
    val time_to_review: String, val article_id: Int, val paragraph_index: Int, val word_in_article: String,
)
@Serializable data class StarMapWordsResponse(val words: List<StarMapWordDto>)

// ---- misc
@Serializable class Empty
@Serializable data class ErrorResponse(val error: String)
