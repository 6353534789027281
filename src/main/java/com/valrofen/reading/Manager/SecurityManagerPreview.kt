/*
 * Stores the user signature as plain text in files under the JVM temp directory, with one file per
 * key, as a preview ISecurityManager. Save, load and remove each turn a key into a file name
 * inside a directory that is created on first use.
 */
package com.valrofen.reading.Manager

import java.io.File
import java.nio.file.Paths

class SecurityManagerPreview : ISecurityManager {
    private val userSignatureKey = "userSignature"

    private val storageDir: File by lazy {
        // mkdirs runs only on first access to storageDir, and its result is ignored.
        File(Paths.get(System.getProperty("java.io.tmpdir"), "secure_prefs_preview").toString()).apply {
            mkdirs()
        }
    }

    private fun saveString(key: String, value: String) {
        val file = File(storageDir, key)
        file.writeText(value)
    }

    private fun getString(key: String): String? {
        val file = File(storageDir, key)
        // Returns null when nothing has been saved under the key.
        return if (file.exists()) file.readText() else null
    }

    private fun remove(key: String) {
        val file = File(storageDir, key)
        file.delete()
    }

    override fun saveUserSignature(signature: String) {
        saveString(userSignatureKey, signature)
    }

    override fun loadUserSignature(): String? {
        return getString(userSignatureKey)
    }

    override fun removeUserSignature() {
        remove(userSignatureKey)
    }

    fun clearAll() {
        // Tries to delete each entry in the directory; listFiles may return null, and then nothing
        // happens.
        storageDir.listFiles()?.forEach { it.delete() }
    }

    companion object {
        val shared: ISecurityManager = SecurityManagerPreview()
    }
}
