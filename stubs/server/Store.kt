// Stand-in replacement for the app's backend (for tests and local runs): users, signatures, SMS
// codes and all per-user state (collections, highlights, reading counters, word study records,
// search history), kept in memory, plus everything computed from them (collect pages, quizzes,
// review and reading statistics, vocabulary stats and the star map). Not thread-safe by itself:
// StubServer calls it under one lock.
package stubs.server

import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.random.asKotlinRandom
import kotlinx.serialization.json.JsonElement

/** An HTTP error answer: the status and a short reason. */
class ApiError(val status: Int, message: String) : RuntimeException(message)

/** Days (for daily counters, "today"/"tomorrow", the 7-day arrays) are counted in this zone. */
val DAY_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
/** Days a word must wait at star level 0..4 before it can rise (L2 level_rise_require_days). */
val LEVEL_RISE_REQUIRE_DAYS = listOf(1, 3, 6, 10, 15)
const val MAX_LEVEL = 5
const val PAGE_SIZE = 10
const val QUIZ_BATCH = 10
/** K1 counts a check-in day when that day's reading time exceeds this many minutes (as the app's card does). */
const val CHECK_IN_MINUTES = 10

fun iso(t: Instant): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(t.truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC))

fun <T> List<T>.page(page: Int): List<T> = drop((maxOf(page, 1) - 1) * PAGE_SIZE).take(PAGE_SIZE)

data class Span(val articleId: Int, val paragraphIndex: Int, val startOffset: Int, val endOffset: Int)
data class WordKey(val word: String, val articleId: Int, val paragraphIndex: Int)
data class PhraseKey(val phrase: String, val articleId: Int, val paragraphIndex: Int)
/** [seq] orders items newest first; [at] is the time shown to the app. */
class Mark(val at: Instant, val seq: Long)
class WordItem(val word: String, val articleId: Int, val paragraphIndex: Int, val translation: String, val wordInArticle: String, val at: Instant, val seq: Long)
class PhraseItem(val translation: String, val at: Instant, val seq: Long)
class SentenceItem(val analysis: JsonElement, val at: Instant, val seq: Long)
class HighlightItem(val text: String, val markType: String, val markColor: String, val note: String, val at: Instant, val seq: Long)
/** Spaced-repetition state of one word; [rises] holds (day, level reached), level 0 = first studied. */
class StudyRecord(val word: String, var level: Int, var timeToReview: Instant, val rises: MutableList<Pair<LocalDate, Int>>, var lastQuizType: Int = 0)

class UserState(val id: Long, var formal: Boolean) {
    var phone: String? = null
    var wechatCode: String? = null
    val articleCollects = HashMap<Int, Mark>()
    val wordCollects = HashMap<WordKey, WordItem>()
    val phrases = HashMap<PhraseKey, PhraseItem>()
    val sentences = HashMap<Span, SentenceItem>()
    val highlights = HashMap<Span, HighlightItem>()
    /** Word highlights (C2): article or chapter id -> {(p_index, w_index)}. */
    val wordHighlights = HashMap<Int, LinkedHashSet<Pair<Int, Int>>>()
    val readRecords = HashMap<Int, Mark>()
    val readMinutes = HashMap<LocalDate, Int>()
    val readCounts = HashMap<LocalDate, Int>()
    val study = HashMap<String, StudyRecord>()
    /** Search history (I1): base word -> latest lookup. */
    val searches = HashMap<String, WordItem>()
    /** Feed queues (B2), per tag|difficulty|scene: article ids not yet served in this round. */
    val feeds = HashMap<String, ArrayDeque<Int>>()
}

/** Read-only view of one user's stored state, for tests ([StubServer.userData]). Lists are newest first. */
data class UserData(
    val formal: Boolean,
    val phone: String?,
    val collectedArticles: List<Int>,
    val collectedWords: List<WordKey>,
    val phrases: List<PhraseKey>,
    val sentences: List<Span>,
    val highlights: List<Span>,
    val wordHighlights: Map<Int, Set<Pair<Int, Int>>>,
    val searchHistory: List<String>,
    val readRecords: List<Int>,
    val readCountByDay: Map<LocalDate, Int>,
    val readMinutesByDay: Map<LocalDate, Int>,
    /** word -> star level 0..5 */
    val studyLevels: Map<String, Int>,
    val timeToReview: Map<String, Instant>,
)

class Store(val content: Content, var clock: Clock) {
    private val random = SecureRandom()
    private val krandom = random.asKotlinRandom()
    private var nextUserId = 1L
    private var nextSeq = 1L
    private val users = HashMap<Long, UserState>()
    private val tokens = HashMap<String, Long>()
    private val phones = HashMap<String, Long>()
    private val wechats = HashMap<String, Long>()
    private class SmsCode(val code: String, val issuedAt: Instant, var wrongTries: Int = 0)
    private val codes = HashMap<String, SmsCode>()
    var codeTtl: Duration = Duration.ofMinutes(5)
    /** Minimum seconds between two codes for one phone; 0 = every request gets a new code. */
    var resendIntervalSeconds: Int = 0

    private fun now(): Instant = clock.instant()
    private fun today(): LocalDate = LocalDate.ofInstant(now(), DAY_ZONE)
    private fun seq() = nextSeq++
    private fun lastSevenDays(): List<LocalDate> = today().let { t -> (6 downTo 0).map { t.minusDays(it.toLong()) } }
    private fun newToken(): String = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ------------------------------------------------------------------ signatures and login
    private fun newUser(formal: Boolean) = UserState(nextUserId++, formal).also { users[it.id] = it }
    private fun issue(user: UserState): String = newToken().also { tokens[it] = user.id }
    fun user(token: String): UserState? = tokens[token]?.let(users::get)

    fun issueTemporary(): TempSignatureResponse = TempSignatureResponse(issue(newUser(formal = false)))

    /** A2: a known token is replaced by a new one for the same user (the old one stops working). */
    fun refresh(token: String): RefreshSignatureResponse {
        val u = user(token) ?: return RefreshSignatureResponse("", is_success = false, is_formal_user = false)
        tokens.remove(token)
        return RefreshSignatureResponse(issue(u), is_success = true, is_formal_user = u.formal)
    }

    fun sendCode(phone: String): LoginCodeResponse {
        val old = codes[phone]
        if (old != null && resendIntervalSeconds > 0) {
            val wait = resendIntervalSeconds - Duration.between(old.issuedAt, now()).seconds
            if (wait > 0) return LoginCodeResponse(is_success = false, time_to_next_code = wait.toInt())
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[phone] = SmsCode(code, now())
        println("[stub-sms] verification code for $phone: $code")
        return LoginCodeResponse(is_success = true, time_to_next_code = resendIntervalSeconds)
    }

    fun smsCode(phone: String): String? = codes[phone]?.code

    /** Makes the current code for [phone] expired; false when there is none. */
    fun expireCode(phone: String): Boolean {
        val c = codes[phone] ?: return false
        codes[phone] = SmsCode(c.code, c.issuedAt.minus(codeTtl).minusSeconds(1), c.wrongTries)
        return true
    }

    /** A4. status 0 ok, 1 code mismatch, 2 code expired, 3 no code requested for this phone (or too many wrong tries). */
    fun verifyCode(phone: String, code: String, temporaryToken: String?): VerifyLoginResponse {
        val sent = codes[phone] ?: return VerifyLoginResponse(3, "no code requested for this phone", "")
        if (Duration.between(sent.issuedAt, now()) > codeTtl) return VerifyLoginResponse(2, "code expired", "")
        if (sent.code != code.trim()) {
            if (++sent.wrongTries >= 5) codes.remove(phone)
            return VerifyLoginResponse(1, "code mismatch", "")
        }
        codes.remove(phone)
        val formal = phones[phone]?.let(users::get) ?: newUser(formal = true).also { it.phone = phone; phones[phone] = it.id }
        temporaryToken?.let(::user)?.takeIf { !it.formal && it.id != formal.id }?.let { absorb(it, into = formal) }
        return VerifyLoginResponse(0, "ok", issue(formal))
    }

    /** A5. status 0 ok, 1 empty WeChat code, 2 unknown temporary token. One formal user per WeChat code. */
    fun wechatLogin(code: String, temporaryToken: String?): WechatLoginResponse {
        if (code.isBlank()) return WechatLoginResponse(1, "", is_new_user = false, is_temp_user_converted = false)
        val temp = temporaryToken?.let(::user) ?: return WechatLoginResponse(2, "", is_new_user = false, is_temp_user_converted = false)
        val existing = wechats[code]?.let(users::get)
        if (existing != null) {
            if (!temp.formal && temp.id != existing.id) absorb(temp, into = existing)
            return WechatLoginResponse(0, issue(existing), is_new_user = false, is_temp_user_converted = false)
        }
        val converted = !temp.formal
        val formal = if (converted) temp.also { it.formal = true } else newUser(formal = true)
        formal.wechatCode = code
        wechats[code] = formal.id
        if (converted) tokens.values.removeIf { it == temp.id }   // the temporary signature ends with the conversion
        return WechatLoginResponse(0, issue(formal), is_new_user = true, is_temp_user_converted = converted)
    }

    /** Moves a temporary user's data into [into] and removes the temporary user and its tokens. */
    private fun absorb(from: UserState, into: UserState) {
        fun <K, V> newer(dst: MutableMap<K, V>, src: Map<K, V>, seqOf: (V) -> Long) =
            src.forEach { (k, v) -> val d = dst[k]; if (d == null || seqOf(v) > seqOf(d)) dst[k] = v }
        newer(into.articleCollects, from.articleCollects) { it.seq }
        newer(into.wordCollects, from.wordCollects) { it.seq }
        newer(into.phrases, from.phrases) { it.seq }
        newer(into.sentences, from.sentences) { it.seq }
        newer(into.highlights, from.highlights) { it.seq }
        newer(into.readRecords, from.readRecords) { it.seq }
        newer(into.searches, from.searches) { it.seq }
        from.wordHighlights.forEach { (id, set) -> into.wordHighlights.getOrPut(id) { LinkedHashSet() }.addAll(set) }
        from.readMinutes.forEach { (d, n) -> into.readMinutes.merge(d, n, Int::plus) }
        from.readCounts.forEach { (d, n) -> into.readCounts.merge(d, n, Int::plus) }
        from.study.forEach { (w, r) ->
            val mine = into.study[w]
            if (mine == null) into.study[w] = r
            else {
                val keep = if (r.level > mine.level) r else mine
                val rises = (mine.rises + r.rises).distinct().sortedBy { it.first }
                into.study[w] = StudyRecord(w, keep.level, keep.timeToReview, rises.toMutableList(), keep.lastQuizType)
            }
        }
        users.remove(from.id)
        tokens.values.removeIf { it == from.id }
    }

    /** A6: the user, its signatures, its phone/WeChat binding and all its data are gone. */
    fun deleteUser(u: UserState) {
        users.remove(u.id)
        tokens.values.removeIf { it == u.id }
        u.phone?.let(phones::remove)
        u.wechatCode?.let(wechats::remove)
    }

    // ------------------------------------------------------------------ feeds (B2)
    /** A fresh batch per call for one tag/difficulty/scene: articles not yet served this round, reshuffled when all were. */
    fun feed(u: UserState, tag: String, difficulty: Int, scene: String): List<Article> {
        val matching = content.articles.values.filter {
            (tag.isBlank() || tag.equals("All", ignoreCase = true) || tag in it.entry.tags) &&
                (difficulty == 0 || it.entry.difficulty == difficulty)
        }.map { it.id }.toSet()
        if (matching.isEmpty()) return emptyList()
        val size = minOf(if (scene == "fyp") 3 else 5, matching.size)
        val queue = u.feeds.getOrPut("$tag|$difficulty|$scene") { ArrayDeque() }
        val batch = LinkedHashSet<Int>()
        while (batch.size < size) {
            if (queue.isEmpty()) queue.addAll((matching - batch).shuffled(krandom))
            batch += queue.removeFirst()
        }
        return batch.map { content.articles.getValue(it) }
    }

    // ------------------------------------------------------------------ reading (D1, D2, K1, K2)
    fun addReadMinute(u: UserState) { u.readMinutes.merge(today(), 1, Int::plus) }

    fun addRead(u: UserState, articleId: Int) {
        u.readCounts.merge(today(), 1, Int::plus)
        if (articleId in content.articles) u.readRecords[articleId] = Mark(now(), seq())
    }

    fun readingStatics(u: UserState): ReadingStatics {
        val days = lastSevenDays()
        return ReadingStatics(
            reading_time_daily = days.map { u.readMinutes[it] ?: 0 },
            read_cnt_daily = days.map { u.readCounts[it] ?: 0 },
            read_cnt = u.readCounts.values.sum(),
            check_in_cnt = u.readMinutes.values.count { it >= CHECK_IN_MINUTES },
        )
    }

    fun readRecordPage(u: UserState, page: Int): List<Article> =
        u.readRecords.entries.sortedByDescending { it.value.seq }.page(page).map { content.articles.getValue(it.key) }

    // ------------------------------------------------------------------ collections (E, F, G, H, word collect)
    fun collectArticle(u: UserState, id: Int) {
        if (id !in content.articles) throw ApiError(404, "unknown article $id")
        u.articleCollects.putIfAbsent(id, Mark(now(), seq()))
    }
    fun uncollectArticle(u: UserState, id: Int) { u.articleCollects.remove(id) }
    fun articleCollectPage(u: UserState, page: Int): List<Article> =
        u.articleCollects.entries.sortedByDescending { it.value.seq }.page(page).mapNotNull { content.articles[it.key] }

    fun savePhrase(u: UserState, key: PhraseKey, translation: String) {
        val old = u.phrases[key]
        u.phrases[key] = if (old == null) PhraseItem(translation, now(), seq()) else PhraseItem(translation, old.at, old.seq)
    }
    fun deletePhrase(u: UserState, key: PhraseKey) { u.phrases.remove(key) }
    fun phrasePage(u: UserState, page: Int): List<PhraseCollectDto> =
        u.phrases.entries.sortedByDescending { it.value.seq }.page(page).map { (k, v) ->
            PhraseCollectDto(k.phrase, k.articleId, k.paragraphIndex, v.translation, iso(v.at))
        }

    fun saveSentence(u: UserState, span: Span, analysis: JsonElement) {
        val old = u.sentences[span]
        u.sentences[span] = SentenceItem(analysis, old?.at ?: now(), old?.seq ?: seq())
    }
    fun deleteSentence(u: UserState, span: Span) { u.sentences.remove(span) }
    private fun sentenceDtos(items: List<Map.Entry<Span, SentenceItem>>) = items.map { (k, v) ->
        SentenceCollectDto(k.articleId, k.paragraphIndex, k.startOffset, k.endOffset, v.analysis, iso(v.at))
    }
    fun sentencePage(u: UserState, page: Int) = sentenceDtos(u.sentences.entries.sortedByDescending { it.value.seq }.page(page))
    fun sentencesOf(u: UserState, articleId: Int) = sentenceDtos(
        u.sentences.entries.filter { it.key.articleId == articleId }
            .sortedWith(compareBy({ it.key.paragraphIndex }, { it.key.startOffset })))

    /** H1 upsert: the newest save wins and moves to the top of the page list. */
    fun saveHighlight(u: UserState, span: Span, text: String, markType: String, markColor: String, note: String) {
        u.highlights[span] = HighlightItem(text, markType, markColor, note, now(), seq())
    }
    fun deleteHighlight(u: UserState, span: Span) { u.highlights.remove(span) }
    private fun highlightDto(k: Span, v: HighlightItem) = UserHighlightDto(
        k.articleId, k.paragraphIndex, k.startOffset, k.endOffset, v.text, v.markType, v.markColor, v.note, iso(v.at))
    fun highlightPage(u: UserState, page: Int) =
        u.highlights.entries.sortedByDescending { it.value.seq }.page(page).map { highlightDto(it.key, it.value) }
    fun highlightsOf(u: UserState, articleId: Int): Map<String, List<UserHighlightDto>> =
        u.highlights.entries.filter { it.key.articleId == articleId }
            .sortedWith(compareBy({ it.key.paragraphIndex }, { it.key.startOffset }))
            .groupBy({ it.key.paragraphIndex.toString() }, { highlightDto(it.key, it.value) })

    fun collectWord(u: UserState, key: WordKey, translation: String, wordInArticle: String) {
        val old = u.wordCollects[key]
        u.wordCollects[key] = WordItem(key.word, key.articleId, key.paragraphIndex, translation, wordInArticle, old?.at ?: now(), old?.seq ?: seq())
    }
    fun uncollectWord(u: UserState, key: WordKey) { u.wordCollects.remove(key) }
    private fun wordDto(w: WordItem) = WordCollectDto(w.word, w.articleId, w.paragraphIndex, w.translation, w.wordInArticle, iso(w.at))
    fun wordCollectPage(u: UserState, page: Int) = u.wordCollects.values.sortedByDescending { it.seq }.page(page).map(::wordDto)
    fun searchHistoryPage(u: UserState, page: Int) = u.searches.values.sortedByDescending { it.seq }.page(page).map(::wordDto)

    // ------------------------------------------------------------------ words (M)
    /** Word info v2 side effects: search history (I1) and a word highlight (C2). */
    fun recordLookup(u: UserState, entry: WordEntry, articleId: Int, pIndex: Int, wIndex: Int, asWritten: String) {
        val inText = content.paragraphText(articleId, pIndex)?.let { wordsOf(it).getOrNull(wIndex) }
        val wordInArticle = inText?.takeIf { content.lemma(it) == entry.word } ?: asWritten
        u.searches[entry.word] = WordItem(entry.word, articleId, pIndex, entry.senses.first(), wordInArticle, now(), seq())
        u.wordHighlights.getOrPut(articleId) { LinkedHashSet() }.add(pIndex to wIndex)
    }

    fun toggleWordHighlight(u: UserState, id: Int, pIndex: Int, wIndex: Int) {
        val set = u.wordHighlights.getOrPut(id) { LinkedHashSet() }
        if (!set.remove(pIndex to wIndex)) set.add(pIndex to wIndex)
        if (set.isEmpty()) u.wordHighlights.remove(id)
    }
    fun wordHighlights(u: UserState, id: Int): List<WordHighlightDto> =
        u.wordHighlights[id].orEmpty().sortedWith(compareBy({ it.first }, { it.second })).map { WordHighlightDto(it.first, it.second) }

    // ------------------------------------------------------------------ quizzes and study records (I3–I6)
    /** Base words the user collected, looked up or studied (newest first), limited to dictionary words. */
    private fun userWords(u: UserState): List<String> =
        (u.wordCollects.values + u.searches.values).sortedByDescending { it.seq }.map { it.word }
            .plus(u.study.keys).mapNotNull(content::lemma).distinct()

    /** Where the user met [word]: the newest collect or lookup with an article, optionally in one article. */
    private fun contextOf(u: UserState, word: String, articleId: Int? = null): WordItem? =
        (u.wordCollects.values + u.searches.values)
            .filter { content.lemma(it.word) == word && it.articleId in content.articles && (articleId == null || it.articleId == articleId) }
            .maxByOrNull { it.seq }

    private fun quiz(u: UserState, word: String, articleId: Int? = null): WordQuizDto? {
        val entry = content.entry(word) ?: return null
        val right = entry.senses.first()
        val wrong = content.words.filter { it.word != entry.word }.map { it.senses.first() }
            .filter { it != right }.distinct().shuffled(krandom).take(3)
        val options = (wrong + right).shuffled(krandom)
        val ctx = contextOf(u, entry.word, articleId)
        val sentence = ctx?.let { sentenceWith(content.paragraphText(it.articleId, it.paragraphIndex), it.wordInArticle) }
        val forms = entry.forms.joinToString("，") { "${it.name} ${it.value}" }
        return WordQuizDto(
            word = entry.word,
            question = sentence ?: entry.word,
            question_type = if (sentence != null) 1 else 0,
            options = options,
            answer = options.indexOf(right),
            explanation = "${entry.word} /${entry.uk}/：${entry.senses.joinToString("；")}" + if (forms.isEmpty()) "" else "（$forms）",
            context = ctx?.let { WordQuizContextDto(it.articleId, it.paragraphIndex, it.wordInArticle) },
        )
    }

    private fun sentenceWith(text: String?, word: String): String? {
        text ?: return null
        val re = Regex("(?<![\\w'-])" + Regex.escape(word) + "(?![\\w'-])", RegexOption.IGNORE_CASE)
        return text.split(Regex("(?<=[.!?:;])\\s+")).firstOrNull { re.containsMatchIn(it) }
    }

    /** I3: due words first, then words never studied, then the rest by review time; [exclude] left out. */
    fun quizzes(u: UserState, exclude: Collection<String>): List<WordQuizDto> {
        val excluded = exclude.map { content.lemma(it) ?: it.trim().lowercase() }.toSet()
        val now = now()
        val (studied, fresh) = userWords(u).filter { it !in excluded }.partition { it in u.study }
        val (due, later) = studied.sortedBy { u.study.getValue(it).timeToReview }.partition { !u.study.getValue(it).timeToReview.isAfter(now) }
        return (due + fresh + later).take(QUIZ_BATCH).mapNotNull { quiz(u, it) }
    }

    /** I4: the words the user met in this article (collected, looked up or highlighted there). */
    fun articleQuizzes(u: UserState, articleId: Int): List<WordQuizDto> {
        val article = content.articles[articleId] ?: throw ApiError(404, "unknown article $articleId")
        val fromItems = (u.wordCollects.values + u.searches.values).filter { it.articleId == articleId }
            .sortedWith(compareBy({ it.paragraphIndex }, { it.seq })).map { it.word }
        val fromHighlights = u.wordHighlights[articleId].orEmpty().sortedWith(compareBy({ it.first }, { it.second }))
            .mapNotNull { (p, w) -> article.text(p)?.let { wordsOf(it).getOrNull(w) } }
        return (fromItems + fromHighlights).mapNotNull(content::lemma).distinct().take(2 * QUIZ_BATCH)
            .mapNotNull { quiz(u, it, articleId) }
    }

    /**
     * I5. A new word starts at level 0, reviewable after LEVEL_RISE_REQUIRE_DAYS[0] days. A right
     * answer once the word is due raises it one level and schedules the next review; a right
     * answer before that changes nothing; a wrong answer drops one level and makes it due now.
     */
    fun study(u: UserState, rawWord: String, correct: Boolean, quizType: Int) {
        val word = content.lemma(rawWord) ?: rawWord.trim().lowercase()
        val now = now()
        val rec = u.study.getOrPut(word) {
            StudyRecord(word, 0, now.plus(interval(0)), mutableListOf(today() to 0))
        }
        rec.lastQuizType = quizType
        if (correct) {
            if (!rec.timeToReview.isAfter(now)) {
                if (rec.level < MAX_LEVEL) { rec.level++; rec.rises += today() to rec.level }
                rec.timeToReview = now.plus(interval(rec.level))
            }
        } else {
            rec.level = maxOf(0, rec.level - 1)
            rec.timeToReview = now
        }
    }

    private fun interval(level: Int): Duration = Duration.ofDays(LEVEL_RISE_REQUIRE_DAYS.getOrElse(level) { 30 }.toLong())

    /** I6: words to review by the end of today (due records plus words never studied), and during tomorrow. */
    fun reviewStats(u: UserState): WordToReviewStats {
        val endOfToday = today().plusDays(1).atStartOfDay(DAY_ZONE).toInstant()
        val endOfTomorrow = today().plusDays(2).atStartOfDay(DAY_ZONE).toInstant()
        val fresh = userWords(u).count { it !in u.study }
        return WordToReviewStats(
            today = u.study.values.count { it.timeToReview.isBefore(endOfToday) } + fresh,
            tomorrow = u.study.values.count { !it.timeToReview.isBefore(endOfToday) && it.timeToReview.isBefore(endOfTomorrow) },
        )
    }

    // ------------------------------------------------------------------ vocabulary stats (L1–L3), over the last 7 days
    private fun risenThisWeek(u: UserState, test: (Int) -> Boolean): List<String> {
        val from = lastSevenDays().first()
        return u.study.values.filter { r -> r.rises.any { !it.first.isBefore(from) && test(it.second) } }.map { it.word }.sorted()
    }

    fun vocabularyStats(u: UserState, fetchAll: Boolean): VocabularyStats {
        val newWords = risenThisWeek(u) { it == 0 }
        if (!fetchAll) return VocabularyStats(newWords.size, -1, -1, -1, -1, newWords, null, null)
        val fortified = risenThisWeek(u) { it >= 1 }
        val grasped = u.study.values.filter { it.level >= 2 }.map { it.word }.sorted()
        return VocabularyStats(
            weekly_newly_acquired_cnt = newWords.size,
            weekly_fortified_cnt = fortified.size,
            total_grasp_cnt = grasped.size,
            weekly_grasp_cnt = risenThisWeek(u) { it == 2 }.size,
            total_almost_grasp_cnt = u.study.values.count { it.level == 1 },
            weekly_newly_acquired_words = newWords,
            weekly_fortified_words = fortified,
            total_grasp_words = grasped,
        )
    }

    fun starMap(u: UserState): StarMap {
        val days = lastSevenDays()
        return StarMap(
            week_daily_grasp_cnt = days.map { d -> u.study.values.count { r -> r.rises.any { it.first == d && it.second == 0 } } },
            level_stats = (0..MAX_LEVEL).map { l -> u.study.values.count { it.level == l } },
            weekly_level_rise_stats = (0..MAX_LEVEL).map { l -> risenThisWeek(u) { it == l }.size },
            level_rise_require_days = LEVEL_RISE_REQUIRE_DAYS,
        )
    }

    fun wordsByLevel(u: UserState, level: Int, page: Int, speech: (String, String) -> String): List<StarMapWordDto> =
        u.study.values.filter { it.level == level }.sortedWith(compareBy({ it.timeToReview }, { it.word })).page(page).map { r ->
            val e = content.entry(r.word)
            val ctx = contextOf(u, r.word)
            StarMapWordDto(
                r.word, e?.us ?: "", e?.uk ?: "", speech("us", r.word), speech("uk", r.word), iso(r.timeToReview),
                ctx?.articleId ?: 0, ctx?.paragraphIndex ?: 0, ctx?.wordInArticle ?: r.word,
            )
        }

    // ------------------------------------------------------------------ inspection for tests
    fun snapshot(u: UserState): UserData = UserData(
        formal = u.formal,
        phone = u.phone,
        collectedArticles = u.articleCollects.entries.sortedByDescending { it.value.seq }.map { it.key },
        collectedWords = u.wordCollects.entries.sortedByDescending { it.value.seq }.map { it.key },
        phrases = u.phrases.entries.sortedByDescending { it.value.seq }.map { it.key },
        sentences = u.sentences.entries.sortedByDescending { it.value.seq }.map { it.key },
        highlights = u.highlights.entries.sortedByDescending { it.value.seq }.map { it.key },
        wordHighlights = u.wordHighlights.mapValues { it.value.toSet() },
        searchHistory = u.searches.values.sortedByDescending { it.seq }.map { it.word },
        readRecords = u.readRecords.entries.sortedByDescending { it.value.seq }.map { it.key },
        readCountByDay = u.readCounts.toMap(),
        readMinutesByDay = u.readMinutes.toMap(),
        studyLevels = u.study.mapValues { it.value.level },
        timeToReview = u.study.mapValues { it.value.timeToReview },
    )
}
