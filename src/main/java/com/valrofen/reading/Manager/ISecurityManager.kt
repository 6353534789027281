/*
 * Contract for saving, reading and deleting the user's signature string.
 */
package com.valrofen.reading.Manager

interface ISecurityManager {
    fun saveUserSignature(signature: String)
    fun loadUserSignature(): String?
    fun removeUserSignature()
}
