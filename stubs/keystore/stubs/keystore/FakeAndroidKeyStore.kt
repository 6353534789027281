// Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" that keeps AES keys in memory. Tests and the start command register it
// (FakeAndroidKeyStore.install()) before the app starts; the app itself never does.
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object FakeAndroidKeyStore {
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Provider())
    }

    class Provider : java.security.Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Reports the current time, not when the entry was made, as Android does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Keys are kept as plain SecretKeySpec objects whose encoded bytes are readable,
            // unlike the Android keystore, whose keys never expose their material.
            keys[alias] = SecretKeySpec(key.encoded, key.algorithm)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            keys[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Generates an AES key under the alias that the KeyGenParameterSpec names. */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        /**
         * Purposes, block modes and paddings in the spec are ignored, so any use of the key
         * succeeds, whereas Android rejects uses the spec did not authorise.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Read through reflection: the spec's class belongs to the Android runtime under test.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
            random?.let { this.random = it }
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize; random?.let { this.random = it } }
        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(size / 8).also { random.nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { key -> alias?.let { keys[it] = key } }
        }
    }
}
