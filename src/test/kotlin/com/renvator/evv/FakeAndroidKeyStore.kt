/*
 * Registers a security provider whose KeyStore and AES KeyGenerator share one static map.
 * Generating a key with a spec stores it under the spec's alias, and the keystore then returns it
 * by that alias, lists it or deletes it. Keys live only as long as the JVM does, because store and
 * load do nothing.
 */
package com.renvator.evv

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The device's "AndroidKeyStore", which Robolectric lacks: AES keys made through KeyGenParameterSpec
 * and kept in memory by alias, so that the app's encrypted files (security-crypto) work on the host.
 * The JVM loads it as a security provider (src/test/resources/keystore.security), outside
 * Robolectric's sandboxes, so every sandbox sees the same keys.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory Android keystore") {
    init {
        // The provider creates these classes by name, so each needs a public no-argument
        // constructor, which the nested classes have.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        /**
         * It lives in the companion, so the keystore and the generator share it. A concurrent map
         * is used because sandboxes and app threads can read and write it at the same time.
         */
        private val keys: MutableMap<String, Key> = java.util.concurrent.ConcurrentHashMap()
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * The date is the time of the call, not the time the key was made; only whether the alias
         * exists matters.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * The aliases are copied into a list, so the enumeration does not see keys added or
         * removed later.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        // a KeyGenParameterSpec of the sandbox's android classes, read by name
        private var alias: String? = null
        /**
         * Naming SunJCE pins the JDK's AES implementation instead of whichever provider ranks
         * first, which could be this one.
         */
        private val aes = KeyGenerator.getInstance("AES", "SunJCE")

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // The alias and key size are read through reflection because the spec's class comes
            // from the sandbox's class loader, not from this one's. A null spec throws.
            alias = params!!.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            // A size of zero or less falls back to 256 bits; a spec that asks for 128 gets a
            // 128-bit key.
            aes.init(if (size > 0) size else 256)
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            // alias keeps whatever an earlier spec set, or stays null, in which case the generated
            // key is not stored.
            aes.init(keysize)
        }
        /**
         * The key is stored only when a spec gave an alias; either way the caller gets the key.
         */
        override fun engineGenerateKey(): SecretKey = aes.generateKey().also { key ->
            alias?.let { keys[it] = key }
        }
    }
}
