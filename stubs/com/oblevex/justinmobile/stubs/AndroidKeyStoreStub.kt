/*
 * Stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks. It is not the
 * device's key store: it keeps real JDK-made RSA key pairs in memory, by alias, each with a
 * certificate that only holds the public key. Only what AesRsaCipher reaches does work.
 */
package com.oblevex.justinmobile.stubs

import android.security.KeyPairGeneratorSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Stand-in for the device's key store") {

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    class PublicKeyCertificate(private val key: PublicKey) : Certificate("stub") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Verifying throws in this stub, unlike the self-signed certificate that the device's key
         * store makes for each pair.
         */
        override fun verify(key: PublicKey?) = unsupported()
        override fun verify(key: PublicKey?, sigProvider: String?) = unsupported()
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 2048

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only a KeyPairGeneratorSpec is accepted here, whereas the device's provider also
            // takes a KeyGenParameterSpec.
            if (params !is KeyPairGeneratorSpec) throw InvalidAlgorithmParameterException("KeyPairGeneratorSpec expected")
            alias = params.keystoreAlias
            if (params.keySize > 0) keySize = params.keySize
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(keySize)
            val pair = generator.generateKeyPair()
            entries[alias!!] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
            return pair
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String?): Boolean = entries.containsKey(alias)
        override fun engineGetEntry(alias: String?, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]

        /**
         * getKey, listing aliases, counting entries, deleting and storing all throw in this stub,
         * whereas the device's key store offers them. Only getEntry hands out stored keys.
         */
        override fun engineGetKey(alias: String?, password: CharArray?): Key = unsupported()
        override fun engineGetCertificateChain(alias: String?): Array<Certificate> = unsupported()
        override fun engineGetCertificate(alias: String?): Certificate = unsupported()
        override fun engineGetCreationDate(alias: String?): Date = unsupported()
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            unsupported()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = unsupported()
        override fun engineDeleteEntry(alias: String?) = unsupported()
        override fun engineAliases(): Enumeration<String> = unsupported()
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String?): Boolean = unsupported()
        override fun engineIsCertificateEntry(alias: String?): Boolean = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate?): String = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    companion object {
        private val entries = HashMap<String, KeyStore.PrivateKeyEntry>()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not offered by the stand-in")
    }
}
