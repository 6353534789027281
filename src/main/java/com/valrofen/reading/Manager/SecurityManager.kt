/*
 * Stores the user signature in an EncryptedSharedPreferences file named "secure_prefs", with keys
 * encrypted as AES256-SIV and values as AES256-GCM. init must run before any other method;
 * otherwise reading the lateinit securePrefs throws UninitializedPropertyAccessException. The
 * public signature methods all go through the private helpers under the single userSignature key.
 * Writes use apply, so they return before the disk write finishes.
 */
package com.valrofen.reading.Manager

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class SecurityManager : ISecurityManager {

    private val userSignatureKey = "userSignature"

    private lateinit var securePrefs: SharedPreferences

    companion object {
        val shared = SecurityManager()
    }

    fun init(context: Context) {
        // Gets or creates the AES256-GCM master key in the Android Keystore and returns its alias.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

        securePrefs = EncryptedSharedPreferences.create(
            "secure_prefs",
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun saveString(key: String, value: String) {
        securePrefs.edit().putString(key, value).apply()
    }

    private fun getString(key: String): String? {
        // Returns null when nothing is stored under the key.
        return securePrefs.getString(key, null)
    }

    private fun remove(key: String) {
        securePrefs.edit().remove(key).apply()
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
}
