/*
 * Keeps the reader's display and playback settings in memory fields and mirrors each change into a
 * Preferences DataStore file, along with one saved index per article. init builds the single
 * instance from the application context and blocks in loadPrefs until stored values replace the
 * defaults. getInstance throws until init has run. Each setter updates its field at once and
 * queues the disk write on a one-thread scope, so reading a property never waits on disk.
 */
package com.valrofen.reading.Manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.valrofen.reading.Common.ConstantsPlayWordPronAuto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class UserDefaultManager(
    context: Context
): IUserDefaultManager{

    /**
     * SupervisorJob keeps one failed write from cancelling the scope and the writes that follow
     * it. One thread runs the writes, so they reach the store in the order the setters ran.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    /**
     * Created on first use. For the singleton, that first use is loadPrefs inside init, so the
     * file is opened during startup.
     */
    private val dataStore: DataStore<Preferences> by lazy { getDataStore(context) }

    companion object {
        private var instance: UserDefaultManager? = null
        fun init(context: Context) {
            // A second call builds a new instance and loads again, and getInstance then returns
            // the new one.
            instance = UserDefaultManager(context.applicationContext)
            instance?.loadPrefs()
        }
        fun getInstance(): UserDefaultManager = instance ?: throw IllegalStateException("Must call init() first!")
    }

    /**
     * Every setting below follows one pattern. The field changes at once, then a queued edit
     * writes the same value. If the edit throws, only a message is printed, and the store keeps
     * its older value, which the next load brings back.
     */
    override var isShowArticleTranslation: Boolean = true
        set(value) {
            field = value
            scope.launch {
                try {
                    dataStore.edit { it[Keys.IS_SHOW_ARTICLE_TRANSLATION] = value }
                } catch (e: Exception) {
                    println("set user setting isShowArticleTranslation failed: $e")
                }
            }
        }

    override var isHighlightWordSearched: Boolean = true
        set(value) {
            field = value
            scope.launch {
                try {
                    dataStore.edit { it[Keys.IS_HIGHLIGHT_WORD_SEARCHED] = value }
                } catch (e: Exception) {
                    println("set user setting isHighlightWordSearched failed: $e")
                }
            }
        }

    override var isTranslationCovered: Boolean = true
        set(value) {
            field = value
            scope.launch {
                try {
                    dataStore.edit { it[Keys.IS_TRANSLATION_COVERED] = value }
                } catch (e: Exception) {
                    println("set user setting isTranslationCovered failed: $e")
                }
            }
        }

    /**
     * Any Int is accepted and stored as given, with no range check.
     */
    override var fontSizeOffset: Int = 0
        set(value) {
            field = value
            scope.launch {
                try {
                    dataStore.edit { it[Keys.FONT_SIZE_OFFSET] = value }
                } catch (e: Exception) {
                    println("set user setting fontSizeOffset failed: $e")
                }
            }
        }

    /**
     * This default is repeated in loadPrefs, so both must change together for a setting that was
     * never saved to get the same font.
     */
    override var font: String = "SourceSerif4"
        set(value) {
            field = value
            scope.launch {
                try {
                    dataStore.edit { it[Keys.FONT] = value }
                } catch (e: Exception) {
                    println("set user setting font failed: $e")
                }
            }
        }

    /**
     * The same default appears again in loadPrefs and must stay equal to this one.
     */
    override var playWordPronAuto: String = ConstantsPlayWordPronAuto.UK
        set(value) {
            field = value
            scope.launch {
                try {
                    dataStore.edit { it[Keys.PLAY_WORD_PRON_AUTO] = value }
                } catch (e: Exception) {
                    println("set user setting play_word_pron_auto failed: $e")
                }
            }
        }

    // Persisted as a JSON object string
    override var finishedArticleUserGuides: Map<String, Boolean> = mapOf()
        set(value) {
            // The whole map is rewritten on each assignment. To mark one guide, assign a new map
            // such as old + ("intro" to true), which is stored as {"intro":true}.
            field = value
            scope.launch {
                try {
                    dataStore.edit {
                        it[Keys.FINISHED_ARTICLE_USER_GUIDES] =
                            Json.encodeToString(MapSerializer(String.serializer(), Boolean.serializer()), value)
                    }
                } catch (e: Exception) {
                    println("set user setting finishedArticleUserGuides failed: $e")
                }
            }
        }

    /**
     * Blocks until the stored values are read, so no setting changed afterwards is overwritten by
     * an older stored value. Each assignment goes through its setter, so every loaded value is
     * also written back to the store.
     */
    fun loadPrefs() {
        runBlocking {
            // A missing key falls back to the same default as the property declaration. Each
            // first() reads a separate snapshot of the file.
            isShowArticleTranslation = dataStore.data.first()[Keys.IS_SHOW_ARTICLE_TRANSLATION] ?: true
            isHighlightWordSearched = dataStore.data.first()[Keys.IS_HIGHLIGHT_WORD_SEARCHED] ?: true
            fontSizeOffset = dataStore.data.first()[Keys.FONT_SIZE_OFFSET] ?: 0
            font = dataStore.data.first()[Keys.FONT] ?: "SourceSerif4"
            playWordPronAuto = dataStore.data.first()[Keys.PLAY_WORD_PRON_AUTO] ?: ConstantsPlayWordPronAuto.UK
            isTranslationCovered = dataStore.data.first()[Keys.IS_TRANSLATION_COVERED] ?: true

            // With no stored map, "{}" decodes to an empty map. A stored string that is not a JSON
            // object of string-to-boolean pairs makes decodeFromString throw. The exception then
            // leaves loadPrefs and init with the earlier settings already assigned.
            val guidesStr = dataStore.data.first()[Keys.FINISHED_ARTICLE_USER_GUIDES] ?: "{}"
            finishedArticleUserGuides =
                Json.decodeFromString(MapSerializer(String.serializer(), Boolean.serializer()), guidesStr)
        }
    }

    override suspend fun loadArticlePIndex(articleId: Int): Int {
        // Article 7 uses the key article_p_index_7, so each article keeps its own entry and the
        // file gains one key per article saved.
        val key = intPreferencesKey("article_p_index_$articleId")
        // -1 means nothing was saved for this article. Because saveArticlePIndex only queues its
        // write, a load right after a save can still return the earlier value or -1.
        return dataStore.data.first()[key] ?: -1
    }

    override fun saveArticlePIndex(articleId: Int, index: Int) {
        val key = intPreferencesKey("article_p_index_$articleId")
        scope.launch {
            try {
                dataStore.edit { it[key] = index }
            } catch (e: Exception) {
                println("saveArticlePIndex failed: $e")
            }
        }
    }
}

/**
 * The top-level delegate gives the same DataStore for the file user_defaults on every call.
 * DataStore needs this, since two active instances on one file in a process are not allowed.
 */
private val Context.userDefaults: DataStore<Preferences> by preferencesDataStore(name = "user_defaults")

fun getDataStore(context: Context): DataStore<Preferences> = context.userDefaults

/**
 * These names are the keys in the stored file. Renaming one leaves earlier saved values unread,
 * and the property falls back to its default.
 */
object Keys {
    val IS_SHOW_ARTICLE_TRANSLATION = booleanPreferencesKey("is_show_article_translation")
    val IS_HIGHLIGHT_WORD_SEARCHED = booleanPreferencesKey("is_highlight_word_searched")
    val IS_TRANSLATION_COVERED = booleanPreferencesKey("is_translation_covered")
    val FONT_SIZE_OFFSET = intPreferencesKey("font_size_offset")
    val FONT = stringPreferencesKey("font")
    val PLAY_WORD_PRON_AUTO = stringPreferencesKey("play_word_pron_auto")
    val FINISHED_ARTICLE_USER_GUIDES = stringPreferencesKey("finished_article_user_guides")
}
