package com.valrofen.reading

import com.valrofen.reading.Dal.MainViewModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SentenceAnalysisTest {
    /** Collects, as the article's star would, the server's parse of the parsed sentence of [articleId]. */
    private fun collect(articleId: Int, pIndex: Int) {
        val parse = Json.parseToJsonElement(userCall("GET", "api/article/v1/article/sentence/parse?article_id=$articleId"))
            .jsonObject["sentence_parse_holder"]!!.jsonObject["sentence_parses"]!!.jsonObject["$pIndex"]!!.jsonArray[0].jsonObject
        val range = parse["index_boundary"]!!.jsonArray.map { it.jsonPrimitive.int }
        userCall("POST", "api/user/v1/user/sentence/collect/save", buildJsonObject {
            put("article_id", articleId); put("paragraph_index", pIndex)
            put("start_offset", range[0]); put("end_offset", range[1])
            put("sentence_analysis", parse["sentence_parse"]!!)
        }.toString())
    }

    @Test
    fun collectionOpensAnAnalysisAndUncollectsIt() {
        val app = startLoggedIn("13800000027")
        val sentences = { AppRobot.server.userData(MainViewModel.shared.userFormalSignature!!)!!.sentences }
        collect(1001, 1)
        collect(1004, 1)
        app.openMine("长难句收藏")
        app.waitDrawn("many listeners")
        app.waitDrawn("painted it blue")

        app.click("painted it blue")
        listOf("谓语+宾语+宾补", "翻译", "她把它漆成蓝色，在里面放了十本旧书。", "She painted it blue and put books", "宾语：it / ten old books",
            "宾语补足语：blue", "说明书放在哪里", "句型：主语 + 并列谓语(动词+宾语+补足语)", "paint sth. + 颜色形容词").forEach { app.waitDrawn(it) }
        app.clickExactly("收藏")
        app.waitUntil("uncollected on the server") { sentences().size == 1 }
        assertEquals(1004, sentences().single().articleId)
        app.clickExactly("关闭")
        app.waitUntil("analysis closed") { !app.hasText("翻译") }
        // Its card now shows it uncollected, and a tap on the card's star collects it again.
        app.clickExactly("收藏")
        app.waitUntil("collected again") { sentences().size == 2 }
        app.clickExactly("返回")
        app.waitUntil("collection closed") { !app.hasText("painted it blue") }
    }
}
