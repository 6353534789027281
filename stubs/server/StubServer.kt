// Stand-in replacement for the app's backend (for tests and local runs): an HTTP server on the
// JDK's com.sun.net.httpserver, bound to 127.0.0.1, with exact-path routing for every endpoint
// the app calls (see ../shared/endpoints.md) plus the word endpoints, and placeholder cover
// pictures and silent audio under static/. Start it from a test with StubServer().start(), or
// alone with main() (default port 8080).
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.time.Clock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.serializer

class StubServer(dataFile: File = File("stubs/server/content.json")) {
    private val content = Content.load(dataFile)
    private val store = Store(content, Clock.systemUTC())
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** "http://127.0.0.1:<port>/" once started. */
    lateinit var baseUrl: String
        private set

    /** Clock for code expiry, daily counters and review times; tests may replace it (e.g. Clock.offset). */
    var clock: Clock
        get() = synchronized(store) { store.clock }
        set(value) = synchronized(store) { store.clock = value }

    /** Minimum seconds between two codes for one phone (send/code answers is_success=false meanwhile); 0 by default. */
    var smsResendIntervalSeconds: Int
        get() = synchronized(store) { store.resendIntervalSeconds }
        set(value) = synchronized(store) { store.resendIntervalSeconds = value }

    /** Binds 127.0.0.1:[port] (0 = a free port) and starts serving. */
    fun start(port: Int = 0): StubServer {
        // TCP_NODELAY on accepted sockets (read once, when the JDK server first loads): without it
        // every keep-alive answer waits ~40 ms for a delayed ACK.
        if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true")
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> ex.use { handle(it) } }
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        server = s
        executor = pool
        s.start()
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The last SMS code sent to [phone] (what the SMS would have carried), or null. */
    fun smsCode(phone: String): String? = synchronized(store) { store.smsCode(phone) }

    /** Makes the current code of [phone] expired (as if 5 minutes had passed); false when none was sent. */
    fun expireSmsCode(phone: String): Boolean = synchronized(store) { store.expireCode(phone) }

    /** What is stored for the user behind [token], or null for an unknown token. */
    fun userData(token: String): UserData? = synchronized(store) { store.user(token)?.let(store::snapshot) }

    // ------------------------------------------------------------------ HTTP plumbing
    private class Reply(val status: Int, val type: String, val bytes: ByteArray)

    private class Call(val query: Map<String, String>, private val bodyText: String, val base: String, val user: UserState?) {
        val me: UserState get() = user!!
        val body: Fields by lazy { Fields(jsonObjectOf(bodyText)) }
        fun q(name: String): String = query[name] ?: throw ApiError(400, "missing query parameter $name")
        fun qInt(name: String): Int = q(name).trim().toIntOrNull() ?: throw ApiError(400, "query parameter $name is not an integer")
        fun page(): Int = query["page"]?.trim()?.toIntOrNull() ?: 1
    }

    private class Route(val auth: Boolean, val handler: Call.() -> Reply)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath.removePrefix("/")
            val method = ex.requestMethod.uppercase()
            if (path.startsWith("static/") && (method == "GET" || method == "HEAD")) staticFile(path.removePrefix("static/"))
            else {
                val route = routes["$method $path"]
                    ?: throw ApiError(if (routes.keys.any { it.substringAfter(' ') == path }) 405 else 404, "no route for $method /$path")
                val query = parseQuery(ex.requestURI.rawQuery)
                val bodyText = readBody(ex)
                synchronized(store) {
                    val user = if (route.auth) bearer(ex)?.let(store::user) ?: throw ApiError(401, "unknown or missing signature") else null
                    route.handler(Call(query, bodyText, baseOf(ex), user))
                }
            }
        } catch (e: ApiError) {
            json(ErrorResponse(e.message ?: ""), e.status)
        } catch (e: SerializationException) {
            json(ErrorResponse("bad JSON: ${e.message}"), 400)
        } catch (e: IllegalArgumentException) {
            json(ErrorResponse("bad request: ${e.message}"), 400)
        } catch (e: Exception) {
            e.printStackTrace()
            json(ErrorResponse("internal error: $e"), 500)
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        if (ex.requestMethod.equals("HEAD", ignoreCase = true)) ex.sendResponseHeaders(reply.status, -1)
        else {
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            ex.responseBody.use { it.write(reply.bytes) }
        }
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    /** URLs in answers point back at the host the client used (e.g. 10.0.2.2 from an emulator). */
    private fun baseOf(ex: HttpExchange): String {
        val host = ex.requestHeaders.getFirst("Host")?.trim()
        return if (host != null && HOST.matches(host)) "http://$host/" else baseUrl
    }

    private inline fun <reified T> ok(value: T): Reply = json(value, 200, serializer())
    private fun <T> json(value: T, status: Int, ser: KSerializer<T>): Reply =
        Reply(status, "application/json; charset=utf-8", JSON.encodeToString(ser, value).toByteArray(Charsets.UTF_8))
    private fun json(value: ErrorResponse, status: Int) = json(value, status, ErrorResponse.serializer())
    private val done get() = ok(Empty())

    // ------------------------------------------------------------------ endpoint helpers
    private fun info(a: Article, base: String) = ArticleInfo(
        a.id, a.entry.title, a.entry.titleCn, "${base}static/cover/${a.id}.png", a.entry.tags.joinToString(","),
        a.wordCount, a.entry.difficulty, a.entry.createdAt)

    private fun article(id: Int): Article = content.articles[id] ?: throw ApiError(404, "unknown article $id")
    private fun word(w: String): WordEntry = content.entry(w) ?: throw ApiError(404, "word not in dictionary: $w")
    private fun speech(base: String) = { accent: String, w: String -> "${base}static/speech/$accent/$w.mp3" }

    private fun Call.span() = Span(body.int("article_id"), body.int("paragraph_index"), body.int("start_offset"), body.int("end_offset"))
        .also { if (it.startOffset < 0 || it.endOffset < it.startOffset) throw ApiError(400, "bad offsets") }

    private fun Call.textUnit(): Int = qInt("article_id").also { if (!content.hasTextUnit(it)) throw ApiError(404, "unknown article $it") }

    private fun wordInfo(e: WordEntry, asked: String, base: String): WordInfoDto {
        val w = asked.trim().lowercase()
        return WordInfoDto(
            e.us, e.uk, speech(base)("us", e.word), speech(base)("uk", e.word),
            listOf(TranslationDto(listOf(Tr(TrL(e.senses))))), e.forms.map { WfDto(WfPair(it.name, it.value)) },
            prototype = if (w == e.word.lowercase()) "" else e.word, return_phrase = w)
    }

    /** Picks the sense that fits the word's part of speech where it stands, shortened to "pos. first meaning". */
    private fun senseInContext(e: WordEntry, articleId: Int, p: Int, wi: Int, context: String): String {
        val inPara = content.paragraphText(articleId, p)?.let(::wordsOf)
        val (tokens, at) = if (inPara?.getOrNull(wi)?.let(content::lemma) == e.word) inPara to wi
        else wordsOf(context).let { t -> t to t.indexOfFirst { content.lemma(it) == e.word } }
        val token = tokens.getOrNull(at)
        val prev = if (at > 0) tokens[at - 1].lowercase() else null
        val next = if (at >= 0) tokens.getOrNull(at + 1)?.lowercase() else null
        val forms = token?.let { t -> e.forms.filter { it.value.equals(t, ignoreCase = true) }.map { it.name } }.orEmpty()
        val byForm = when {
            forms.isNotEmpty() && forms.all { it == "复数" } -> "n."
            forms.isNotEmpty() && forms.none { it == "复数" } && forms.any { it in VERB_FORMS } -> "v."
            else -> null
        }
        val pos = byForm ?: when {
            prev in DETERMINERS || prev == "of" -> "n."
            prev in VERB_CUES -> "v."
            prev in DEGREE -> "adj."
            next in BE_HAVE -> "n."
            next in DETERMINERS || next in OBJECT_PRONOUNS || next?.let { n -> content.formNames(n).contains("复数") } == true -> "v."
            else -> null
        }
        val sense = e.senses.firstOrNull { pos != null && it.startsWith(pos) } ?: e.senses.first()
        val tag = sense.substringBefore(' ', "")
        return (if (tag.endsWith(".")) "$tag " else "") + sense.substringAfter(' ').substringBefore('；')
    }

    // ------------------------------------------------------------------ routes
    private val routes: Map<String, Route> = buildMap {
        fun open(key: String, h: Call.() -> Reply) = put(key, Route(false, h))
        fun user(key: String, h: Call.() -> Reply) = put(key, Route(true, h))

        // A. login and signatures
        open("GET api/login/v1/verify/signature/temporary") { ok(store.issueTemporary()) }
        open("GET api/login/v1/refresh/signature") { ok(store.refresh(query["signature"].orEmpty().trim())) }
        open("POST api/login/v1/send/code") {
            val phone = body.str("phone_number").trim()
            if (!PHONE.matches(phone)) throw ApiError(400, "bad phone_number")
            ok(store.sendCode(phone))
        }
        open("POST api/login/v1/verify/code") {
            ok(store.verifyCode(body.str("phone_number").trim(), body.str("code"), body.strOrNull("temporary_token")))
        }
        open("POST api/login/v1/wechat/login") { ok(store.wechatLogin(body.strOrNull("code").orEmpty(), body.strOrNull("temporary_token"))) }
        user("POST api/user/v1/user/delete/info") { store.deleteUser(me); done }

        // B. feeds
        user("GET api/recommend/v1/get/tags") { ok(TagsResponse(content.file.tags.map { mapOf("key" to it.key, "value" to it.value) })) }
        user("POST api/recommend/v1/get/articles") {
            val batch = store.feed(me, body.strOrNull("tag") ?: "All", body.intOrNull("difficulty") ?: 0, body.strOrNull("scene_type") ?: "articles_feed")
            ok(ArticleFeedResponse(batch.map { info(it, base) }))
        }
        user("GET api/recommend/v1/get/articles/today") { ok(ArticleFeedResponse(content.file.today.map { info(article(it), base) })) }
        user("GET api/recommend/v1/get/editor/choice") {
            ok(EditorChoiceResponse(
                content.file.editorChoice.map { mapOf("key" to it.key, "value" to it.value) },
                content.file.editorChoice.associate { s -> s.key to s.articles.map { info(article(it), base) } }))
        }

        // C. reading an article
        user("GET api/article/v1/article/content") {
            val a = article(qInt("article_id"))
            val dtos = paragraphDtos(a.top) { "${base}static/image/${a.id}/$it.png" }
            ok(ArticleResponse(ArticleContentDto(
                ArticleEnDto(a.entry.title, "${base}static/cover/${a.id}.png", dtos, a.entry.tags), a.translate(), a.entry.summary)))
        }
        user("GET api/word/v1/word/highlight/list") {
            val id = query["article_id"]?.trim()?.toIntOrNull() ?: query["chapter_id"]?.trim()?.toIntOrNull()
                ?: throw ApiError(400, "article_id or chapter_id required")
            ok(WordHighlightResponse(store.wordHighlights(me, id)))
        }
        user("GET api/article/v1/article/audio") {
            val a = article(qInt("article_id"))
            ok(AudioResponse((0..a.lastIndex).map { "${base}static/audio/${a.id}/$it.mp3" }))
        }
        user("GET api/article/v1/article/phrase") {
            val a = article(qInt("article_id"))
            ok(ArticlePhraseResponse(PhraseHolder(a.leaves.filter { it.entry.phrases.isNotEmpty() }
                .associate { p -> p.index.toString() to p.entry.phrases.map { PhraseDto(it.phrase, it.translation) } })))
        }
        user("GET api/article/v1/article/sentence/parse") {
            val a = article(qInt("article_id"))
            ok(SentenceParseResponse(SentenceParseHolder(a.leaves.filter { it.entry.sentences.isNotEmpty() }.associate { p ->
                p.index.toString() to p.entry.sentences.map { s ->
                    val start = p.entry.text.indexOf(s.text)
                    SentenceParseDto(listOf(start, start + s.text.length), analysis(s.parse))
                }
            })))
        }

        // D. reading counters
        user("GET api/user/v1/user/read/time/add") { store.addReadMinute(me); done }
        user("GET api/user/v1/user/read/cnt/add") { store.addRead(me, query["article_id"]?.trim()?.toIntOrNull() ?: 0); done }

        // E. article collect
        user("POST api/user/v1/user/article/collect/save") { store.collectArticle(me, qInt("article_id")); done }
        user("DELETE api/user/v1/user/article/collect/delete") { store.uncollectArticle(me, qInt("article_id")); done }
        user("GET api/user/v1/user/article/collect/page") { ok(ArticleInfoPage(store.articleCollectPage(me, page()).map { info(it, base) })) }

        // F. phrases
        user("POST api/user/v1/user/phrase/collect/save") {
            store.savePhrase(me, PhraseKey(body.str("phrase"), body.int("article_id"), body.int("paragraph_index")), body.strOrNull("translation").orEmpty())
            done
        }
        user("DELETE api/user/v1/user/phrase/collect/delete") {
            store.deletePhrase(me, PhraseKey(body.str("phrase"), body.int("article_id"), body.int("paragraph_index"))); done
        }
        user("GET api/user/v1/user/phrase/collect/page") { ok(PhraseCollectResponse(store.phrasePage(me, page()))) }

        // G. sentence analysis collect
        user("POST api/user/v1/user/sentence/collect/save") {
            val analysis = body.obj["sentence_analysis"] ?: JsonNull
            if (analysis !is JsonObject && analysis != JsonNull) throw ApiError(400, "sentence_analysis must be an object")
            store.saveSentence(me, span(), analysis); done
        }
        user("DELETE api/user/v1/user/sentence/collect/delete") { store.deleteSentence(me, span()); done }
        user("GET api/user/v1/user/sentence/collect/page") { ok(SentenceCollectResponse(store.sentencePage(me, page()))) }
        user("GET api/user/v1/user/sentence/collect/by/article") { ok(SentenceCollectResponse(store.sentencesOf(me, qInt("article_id")))) }

        // H. notes and highlights
        user("POST api/user/v1/user/highlight/save") {
            store.saveHighlight(me, span(), body.strOrNull("highlighted_text").orEmpty(), body.strOrNull("mark_type") ?: "SOLID",
                body.strOrNull("mark_color") ?: "YELLOW", body.strOrNull("note_content").orEmpty())
            done
        }
        user("DELETE api/user/v1/user/highlight/delete") { store.deleteHighlight(me, span()); done }
        user("GET api/user/v1/user/highlight/page") { ok(HighlightPageResponse(store.highlightPage(me, page()))) }
        user("GET api/user/v1/user/highlight/by/article") { ok(HighlightByArticleResponse(store.highlightsOf(me, qInt("article_id")))) }

        // I. word lists, quizzes, study records
        user("GET api/word/v1/word/search/history/page") { ok(WordCollectResponse(store.searchHistoryPage(me, page()))) }
        user("GET api/user/v1/user/word/collect/page") { ok(WordCollectResponse(store.wordCollectPage(me, page()))) }
        user("POST api/word/v1/word/quiz") {
            val exclude = (body.obj["exclude_words"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            ok(WordQuizResponse(store.quizzes(me, exclude)))
        }
        user("GET api/word/v1/word/quiz/article") { ok(WordQuizResponse(store.articleQuizzes(me, qInt("article_id")))) }
        user("POST api/word/v1/word/study/record/update") {
            store.study(me, word(body.str("word")).word, body.bool("is_correct"), body.intOrNull("quiz_type") ?: 0)
            done
        }
        user("GET api/word/v1/word/study/record/stats") { ok(store.reviewStats(me)) }

        // M. word look-up, word collect, word highlight toggle
        user("GET api/word/v1/word/info") { val w = q("word"); ok(WordInfoResponse(wordInfo(word(w), w, base))) }
        user("GET api/word/v1/word/info/v2") {
            val w = q("word")
            val e = word(w)
            store.recordLookup(me, e, textUnit(), qInt("paragraph_index"), qInt("word_index"), w.trim())
            ok(WordInfoResponse(wordInfo(e, w, base)))
        }
        user("GET api/word/v1/word/info/context") {
            val e = word(q("word"))
            ok(WordInfoInContextResponse(senseInContext(e, qInt("article_id"), qInt("paragraph_index"), qInt("word_index"), query["word_context"].orEmpty())))
        }
        user("POST api/user/v1/user/word/collect/save") {
            val w = body.str("word").trim().lowercase().also { if (it.isEmpty()) throw ApiError(400, "empty word") }
            store.collectWord(me, WordKey(w, body.intOrNull("article_id") ?: 0, body.intOrNull("paragraph_index") ?: 0),
                body.strOrNull("translation")?.takeIf { it.isNotBlank() } ?: content.entry(w)?.senses?.first().orEmpty(),
                body.strOrNull("word_in_article")?.takeIf { it.isNotBlank() } ?: w)
            done
        }
        user("DELETE api/user/v1/user/word/collect/delete") {
            store.uncollectWord(me, WordKey(body.str("word").trim().lowercase(), body.intOrNull("article_id") ?: 0, body.intOrNull("paragraph_index") ?: 0))
            done
        }
        user("POST api/word/v1/word/highlight/toggle") {
            val id = body.int("article_id")
            if (!content.hasTextUnit(id)) throw ApiError(404, "unknown article $id")
            store.toggleWordHighlight(me, id, body.int("paragraph_index"), body.int("word_index")); done
        }

        // J. book chapter
        user("GET api/book/v1/book/chapter/content") {
            val ch = content.file.chapter
            if (qInt("chapter_id") != ch.id) throw ApiError(404, "unknown chapter")
            val dtos = paragraphDtos(content.chapterTop) { "${base}static/image/${ch.id}/$it.png" }
            ok(ChapterResponse(ChapterHolder(ChapterArticleDto(ch.title, dtos), translateOf(ch.titleCn, content.chapterLeaves))))
        }

        // K. reading statistics and records
        user("GET api/user/v1/user/read/statics") { ok(ReadingStaticsResponse(store.readingStatics(me))) }
        user("GET api/user/v1/user/read/record/page") { ok(ArticleInfoPage(store.readRecordPage(me, page()).map { info(it, base) })) }

        // L. vocabulary statistics and star map
        user("GET api/stats/v1/stats/vocabulary") {
            ok(VocabularyStatsResponse(store.vocabularyStats(me, query["is_fetch_all"]?.trim()?.lowercase() != "false")))
        }
        user("GET api/stats/v1/vocabulary/star/map") { ok(StarMapResponse(store.starMap(me))) }
        user("GET api/stats/v1/vocabulary/star/map/words/by/level") {
            val level = qInt("level").also { if (it !in 0..MAX_LEVEL) throw ApiError(400, "level must be 0..$MAX_LEVEL") }
            ok(StarMapWordsResponse(store.wordsByLevel(me, level, page(), speech(base))))
        }
    }

    private fun analysis(p: ParseEntry) = SentenceAnalysisDto(
        p.main.map { MainClauseDto(it.trunk, it.subject, it.predicate, it.`object`) },
        p.modifiers.map { ModifierDto(it.pattern, it.content, it.function) },
        p.split.mapIndexed { i, s -> SplitPartDto(s.text, s.type, i + 1) },
        p.translation, SummaryDto(p.pattern, p.hardPoint))

    // ------------------------------------------------------------------ static placeholders
    private val pngCache = HashMap<Int, ByteArray>()

    private fun staticFile(path: String): Reply {
        val parts = path.split('/')
        fun known(id: String, p: String?) = id.toIntOrNull()?.let { i ->
            val a = content.articles[i]
            when {
                a != null -> p == null || p.toIntOrNull() in 0..a.lastIndex
                i == content.file.chapter.id -> p == null || p.toIntOrNull() in content.chapterLeaves.map { it.index }
                else -> false
            }
        } == true
        return when {
            parts.size == 2 && parts[0] == "cover" && parts[1].endsWith(".png") && known(parts[1].removeSuffix(".png"), null) ->
                Reply(200, "image/png", png(parts[1].removeSuffix(".png").toInt()))
            parts.size == 3 && parts[0] == "image" && parts[2].endsWith(".png") && known(parts[1], parts[2].removeSuffix(".png")) ->
                Reply(200, "image/png", png(parts[1].toInt() + parts[2].removeSuffix(".png").toInt() + 1))
            parts.size == 3 && parts[0] == "audio" && parts[2].endsWith(".mp3") && known(parts[1], parts[2].removeSuffix(".mp3")) ->
                Reply(200, "audio/mpeg", SILENT_MP3)
            parts.size == 3 && parts[0] == "speech" && parts[1] in setOf("us", "uk") && parts[2].endsWith(".mp3") &&
                content.entry(parts[2].removeSuffix(".mp3")) != null -> Reply(200, "audio/mpeg", SILENT_MP3)
            else -> throw ApiError(404, "no such file: static/$path")
        }
    }

    private fun png(seed: Int): ByteArray = synchronized(pngCache) {
        pngCache.getOrPut(seed) { solidPng(160, 90, PALETTE[Math.floorMod(seed, PALETTE.size)]) }
    }

    companion object {
        private val JSON = Json { encodeDefaults = true; explicitNulls = true }
        private val PHONE = Regex("\\+?\\d{5,15}")
        private val HOST = Regex("[A-Za-z0-9.\\-]+(:\\d{1,5})?|\\[[0-9A-Fa-f:.]+](:\\d{1,5})?")
        private val QUERY_KEY = Regex("[A-Za-z_][A-Za-z0-9_]*")
        private val VERB_FORMS = setOf("第三人称单数", "过去式", "过去分词", "现在分词")
        private val DETERMINERS = setOf("a", "an", "the", "this", "that", "these", "those", "my", "your", "his", "her", "its",
            "our", "their", "some", "many", "much", "few", "every", "each", "no", "any", "several")
        private val VERB_CUES = setOf("to", "will", "would", "can", "could", "must", "should", "may", "might", "shall",
            "i", "we", "you", "they", "he", "she", "not", "never", "often", "also", "don't", "doesn't", "didn't", "who")
        private val BE_HAVE = setOf("is", "are", "was", "were", "has", "have", "had")
        private val OBJECT_PRONOUNS = setOf("it", "them", "him", "her", "us", "me", "you")
        private val DEGREE = setOf("very", "so", "too", "more", "most", "quite", "really", "less", "least")
        private val PALETTE = listOf(0x4E79A7, 0xF28E2B, 0xE15759, 0x76B7B2, 0x59A14F, 0xEDC948, 0xB07AA1)

        /**
         * Query values arrive raw (the app does not URL-encode them): valid %XX escapes and '+'
         * are decoded, anything else is kept; a piece after '&' that is not `name=` continues
         * the previous value (a raw '&' inside word_context).
         */
        fun parseQuery(raw: String?): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            var last: String? = null
            for (piece in raw.orEmpty().split('&')) {
                val eq = piece.indexOf('=')
                val key = if (eq > 0) piece.substring(0, eq) else null
                when {
                    key != null && QUERY_KEY.matches(key) -> { out[key] = decode(piece.substring(eq + 1)); last = key }
                    last != null -> out[last] = out.getValue(last) + "&" + decode(piece)
                    piece.isNotEmpty() && QUERY_KEY.matches(piece) -> out[piece] = ""
                }
            }
            return out
        }

        private fun Char.isHex() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

        private fun decode(s: String): String {
            val bytes = ByteArrayOutputStream()
            var i = 0
            while (i < s.length) {
                val c = s[i]
                val hex = if (c == '%' && i + 3 <= s.length && s[i + 1].isHex() && s[i + 2].isHex()) s.substring(i + 1, i + 3).toInt(16) else null
                when {
                    hex != null -> { bytes.write(hex); i += 3; continue }
                    c == '+' -> bytes.write(' '.code)
                    c.code < 256 -> bytes.write(c.code)   // raw bytes of a request line arrive as ISO-8859-1 chars
                    else -> bytes.write(c.toString().toByteArray(Charsets.UTF_8))
                }
                i++
            }
            return bytes.toString(Charsets.UTF_8)
        }

        /** The request body as text, in the charset Content-Type names (UTF-8 when none). */
        private fun readBody(ex: HttpExchange): String {
            val charset = ex.requestHeaders.getFirst("Content-Type")?.split(';')?.map { it.trim() }
                ?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }?.substringAfter('=')?.trim('"', ' ')
                ?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
            return ex.requestBody.readBytes().toString(charset)
        }

        /** The body as a JSON object; an empty body is an empty object. */
        private fun jsonObjectOf(text: String): JsonObject {
            if (text.isBlank()) return JsonObject(emptyMap())
            return Json.parseToJsonElement(text) as? JsonObject ?: throw ApiError(400, "body must be a JSON object")
        }

        /** A silent MPEG-1 Layer III stream: 40 mono 32 kbit/s 44.1 kHz frames (about 1 s) with empty side info. */
        val SILENT_MP3: ByteArray = ByteArray(40 * 104).also { b ->
            for (f in 0 until 40) { val o = f * 104; b[o] = 0xFF.toByte(); b[o + 1] = 0xFB.toByte(); b[o + 2] = 0x10; b[o + 3] = 0xC0.toByte() }
        }

        /** A valid RGB PNG of one colour, built by hand (no AWT). */
        fun solidPng(w: Int, h: Int, rgb: Int): ByteArray {
            val raw = ByteArray((w * 3 + 1) * h)
            for (y in 0 until h) for (x in 0 until w) {
                val o = y * (w * 3 + 1) + 1 + x * 3
                raw[o] = (rgb shr 16).toByte(); raw[o + 1] = (rgb shr 8).toByte(); raw[o + 2] = rgb.toByte()
            }
            val deflater = Deflater(9).apply { setInput(raw); finish() }
            val z = ByteArrayOutputStream().also { out -> val buf = ByteArray(4096); while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf)) }
            deflater.end()
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, data: ByteArray) {
                out.write(ByteBuffer.allocate(4).putInt(data.size).array())
                val td = type.toByteArray(Charsets.US_ASCII) + data
                out.write(td)
                out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
            }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
            chunk("IDAT", z.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}

/** Typed access to a JSON request body; a missing or mistyped required field is a 400. */
class Fields(val obj: JsonObject) {
    private fun prim(k: String): JsonPrimitive? = (obj[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }
    fun strOrNull(k: String): String? = prim(k)?.content
    fun str(k: String): String = strOrNull(k) ?: throw ApiError(400, "missing field $k")
    fun intOrNull(k: String): Int? = prim(k)?.let { it.intOrNull ?: it.content.trim().toIntOrNull() }
    fun int(k: String): Int = intOrNull(k) ?: throw ApiError(400, "missing or non-integer field $k")
    fun bool(k: String): Boolean = prim(k)?.let { it.booleanOrNull ?: it.content.trim().lowercase().toBooleanStrictOrNull() }
        ?: throw ApiError(400, "missing or non-boolean field $k")
}

/** Starts the server alone: `main [port=8080] [data file=stubs/server/content.json]`. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val server = StubServer(File(args.getOrNull(1) ?: "stubs/server/content.json")).start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("stub server listening on ${server.baseUrl}")
}
