/*
 * Encrypts and decrypts byte arrays with AES using a key and IV the caller supplies, and with RSA
 * using a key pair held in the Android KeyStore under a caller-chosen alias. All members live in
 * the companion object. The AES methods build a JCA transformation name from the enum constants
 * and rethrow any GeneralSecurityException as IllegalStateException. The RSA methods first call
 * getKeyStore, which creates a self-signed RSA key pair when the alias is missing. They return
 * null when no usable entry is found and let other crypto exceptions propagate.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import android.security.KeyPairGeneratorSpec
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.io.IOException
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.util.Calendar
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Uses AES to encrypt or decrypt bytes. It also supports RSA encryption with a key pair
 * kept in the Android KeyStore.
 *
 *
 * Class exposes static convenience methods for the encrypt/decrypt operations.
 */
class AesRsaCipher{

    /**
     * Constant names are put into the transformation string and the SecretKeySpec algorithm
     * through toString, so each name must match a JCA name exactly.
     */
    enum class CipherAlgorithm{ AES }

    enum class CipherMode { CBC }

    /**
     * NoPadding is the only padding, so with CBC the input length must be a multiple of the
     * 16-byte block. For example, a 32-byte input gives 32 bytes out, while a 20-byte input makes
     * doFinal throw, which surfaces as IllegalStateException.
     */
    enum class CipherPadding { NoPadding }

    companion object AesRsaCipherCompanion {
        /**
         * Shared by every emptyBytes caller; its length is zero, so no caller can change its
         * contents.
         */
        private val EMPTY = byteArrayOf()

        fun emptyBytes(): ByteArray {
            return EMPTY
        }

        /**
         * The logger is looked up on each call rather than kept in a field.
         */
        private fun logger(): ILogger {
            return LoggerFactory.getLogger(AesRsaCipher::class.java)
        }

        /**
         * Returns the loaded AndroidKeyStore, provisioning a key pair under the alias on first
         * use, or null when the alias still cannot be found afterwards.
         */
        private fun getKeyStore(context: Context, keyStoreAlias: String?): KeyStore? {
            var result: KeyStore? = null
            try {
                result = KeyStore.getInstance("AndroidKeyStore")
                // A KeyStore must be loaded before it can be queried; AndroidKeyStore takes a null
                // parameter because it has no stream to read.
                result.load(null)
                if (!result.containsAlias(keyStoreAlias)) {
                    createSelfSignedCertificate(context, keyStoreAlias)
                }

                // Checks again because createSelfSignedCertificate only logs its failures, so a
                // failed generation shows up here as a still-missing alias.
                if (!result.containsAlias(keyStoreAlias)) {
                    //something is wrong in the setting of the Key store.
                    result = null
                }
            } catch (e: KeyStoreException) {
                logger().error("Loading Android Keystore", e)
            } catch (e: CertificateException) {
                logger().error("Loading Android Keystore", e)
            } catch (e: NoSuchAlgorithmException) {
                logger().error("Loading Android Keystore", e)
            } catch (e: IOException) {
                logger().error("Loading Android Keystore", e)
            }
            return result
        }

        @Deprecated(
            message = "Use specific length key methods. See <code>generate256bitKey()</code> and\n" +
                    "      <code>generate128bitKey()</code>",
            replaceWith = ReplaceWith(
                expression = "",
                imports = [
                    "com.oblevex.justinmobile.sdk.util.commons.encryption." +
                            "SaltoEncryptor.Companion.generate256bitKey"
                ]
            )
        )
        @Throws(NoSuchAlgorithmException::class)
        fun generateKey(): SecretKey {
            // Delegates to the 256-bit generator.
            return generate256bitKey2()
        }

        @Throws(NoSuchAlgorithmException::class)
        fun generate256bitKey2(): SecretKey {
            val rng = SecureRandom()

            val keyGen = KeyGenerator.getInstance("AES")
            // Yields a 32-byte key whose encoded bytes fit the key parameter of the AES methods
            // below.
            keyGen.init(256, rng)
            return keyGen.generateKey()
        }

        @JvmStatic
        fun encryptWithDefaultPadding(input: ByteArray, key: ByteArray?, iv: ByteArray, cipherMode: CipherMode): ByteArray {
            return encryptWithPadding(input, key, iv, cipherMode, CipherPadding.NoPadding)
        }

        @JvmStatic
        fun encryptWithPadding(
            input: ByteArray,
            key: ByteArray?,
            iv: ByteArray,
            cipherMode: CipherMode,
            padding: CipherPadding
        ): ByteArray {
            // The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws and the error
            // is rethrown as IllegalStateException. A null key makes SecretKeySpec throw
            // IllegalArgumentException, which this catch does not handle.
            try {
                // create Key and Cipher
                val aesKey = SecretKeySpec(key, CipherAlgorithm.AES.toString())
                // For CBC and NoPadding this gives "AES/CBC/NoPadding".
                val cipherName =  String.format("%s/%s/%s", CipherAlgorithm.AES, cipherMode, padding)
                val cipher = Cipher.getInstance(cipherName)

                // encrypt the input with the AES key
                cipher.init(Cipher.ENCRYPT_MODE, aesKey, IvParameterSpec(iv))
                return cipher.doFinal(input)
            } catch (e: GeneralSecurityException) {
                logger().error("Error encrypting AES 128", e)
                // Rethrown unchecked, so callers see no checked crypto exceptions but must be
                // ready for IllegalStateException.
                throw IllegalStateException(e)
            }
        }

        /**
         * Reverses encryptWithDefaultPadding only when given the same key, IV and mode.
         */
        fun decryptWithDefaultPadding(input: ByteArray, key: ByteArray?, iv: ByteArray, cipherMode: CipherMode): ByteArray {
            return decryptWithPadding(input, key, iv, cipherMode, CipherPadding.NoPadding)
        }

        fun decryptWithPadding(
            input: ByteArray,
            key: ByteArray?,
            iv: ByteArray,
            cipherMode: CipherMode,
            padding: CipherPadding
        ): ByteArray {
            try {
                // Create key and cipher
                val aesKey = SecretKeySpec(key, CipherAlgorithm.AES.toString())
                val cipherName = String.format("%s/%s/%s", CipherAlgorithm.AES, cipherMode, padding)
                val cipher = Cipher.getInstance(cipherName)

                // decrypt the input with the AES key
                cipher.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(iv))
                // With NoPadding the output has the input's length and nothing is stripped; a
                // wrong key or IV yields wrong bytes rather than an exception.
                return cipher.doFinal(input)
            } catch (e: GeneralSecurityException) {
                logger().error("Error decrypting AES 128", e)
                throw IllegalStateException(e)
            }
        }

        @Deprecated(message = "")
        @Throws(
            NoSuchAlgorithmException::class,
            NoSuchPaddingException::class,
            InvalidKeyException::class,
            IllegalBlockSizeException::class,
            BadPaddingException::class,
            UnrecoverableEntryException::class,
            KeyStoreException::class
        )
        /**
         * Encrypts with the public key of the alias's entry, creating the key pair if needed. It
         * returns null when the keystore, the alias or a PrivateKeyEntry is missing. With PKCS#1
         * v1.5 the input can be at most the modulus length minus 11 bytes.
         */
        fun encryptRsa(context: Context, keyStoreAlias: String?, input:
        ByteArray): ByteArray? {
            var result: ByteArray? = null
            val ks = getKeyStore(context, keyStoreAlias)
            if (ks != null && keyStoreAlias != null) {
               // A null protection parameter is passed because the AndroidKeyStore entries are
               // read without a password.
               val entry = ks.getEntry(keyStoreAlias, null)
                if (entry !is KeyStore.PrivateKeyEntry) {
                    logger().warn("Not an instance of a PrivateKeyEntry")
                } else {
                    // The public key comes from the self-signed certificate stored with the entry.
                    val publicKey = entry.certificate.publicKey

                    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                    cipher.init(Cipher.ENCRYPT_MODE,
                        publicKey)
                    result = cipher.doFinal(input, 0, input.size)
                }
            } else {
                logger().warn("KeyStore not found, alias: $keyStoreAlias")
            }
            return result
        }

        @Deprecated(message = "")
        @Throws(
            NoSuchAlgorithmException::class,
            NoSuchPaddingException::class,
            InvalidKeyException::class,
            IllegalBlockSizeException::class,
            BadPaddingException::class,
            UnrecoverableEntryException::class,
            KeyStoreException::class
        )
        /**
         * Decrypts bytes produced by encryptRsa under the same alias with that entry's private
         * key; it returns null in the same missing cases as encryptRsa.
         */
        fun decryptRsa(context: Context, keyStoreAlias: String?, encryptedBytes:
        ByteArray):
                ByteArray? {
            var result: ByteArray? = null
            val ks = getKeyStore(context, keyStoreAlias)
            if (ks != null && keyStoreAlias != null) {
                val entry = ks.getEntry(keyStoreAlias, null)

                if (entry !is KeyStore.PrivateKeyEntry) {
                    logger().warn("Not an instance of a PrivateKeyEntry")
                } else {
                    val privateKey = entry.privateKey
                    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                    cipher.init(Cipher.DECRYPT_MODE, privateKey)
                    result = cipher.doFinal(encryptedBytes, 0, encryptedBytes.size)
                }
            } else {
                logger().warn("KeyStore not found or alias null")
            }
            return result

        }

        /**
         * Generating through the AndroidKeyStore provider stores the new pair under the alias as a
         * side effect. Errors are only logged, and the alias must be non-null or the !! throws.
         */
        private fun createSelfSignedCertificate(context: Context, keyStoreAlias: String?) {
            val start = Calendar.getInstance()
            val startDate = start.time

            val end = Calendar.getInstance()
            // The certificate is valid from the current time until one year later.
            end.add(Calendar.YEAR, 1)
            val endDate = end.time

            try {
                val kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
                kpg.initialize(KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keyStoreAlias!!)
                    .setStartDate(startDate)
                    .setEndDate(endDate)
                    .setSerialNumber(BigInteger.valueOf(1))
                    .setSubject(X500Principal("CN=ObleVex"))
                    .build())
                // The returned KeyPair is discarded because the provider already persisted it
                // under the alias.
                kpg.generateKeyPair()
            } catch (nsaE: NoSuchAlgorithmException) {
                logger().error("Error generating self certificate", nsaE)
            } catch (nspE: NoSuchProviderException) {
                logger().error("Error generating self certificate", nspE)
            } catch (iapE: InvalidAlgorithmParameterException) {
                logger().error("Error generating self certificate", iapE)
            }
        }
    }
}
