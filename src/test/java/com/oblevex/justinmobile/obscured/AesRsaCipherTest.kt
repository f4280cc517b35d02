/*
 * Runs AesRsaCipher under Robolectric. It covers an AES round trip in CBC mode with default
 * padding, the failure on a partial block, the size of a generated key, and an RSA round trip
 * through a key-store alias. Robolectric has no device key store, so before each test
 * AndroidKeyStoreStub is installed under that provider name, and its key pairs live only in
 * memory.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.obscured.AesRsaCipher.CipherMode
import com.oblevex.justinmobile.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.security.Security
import javax.crypto.IllegalBlockSizeException

@RunWith(RobolectricTestRunner::class)
class AesRsaCipherTest {
    /**
     * A fixed IV holding the bytes 0 to 15; CBC needs exactly one 16-byte AES block of IV.
     */
    private val iv = ByteArray(16) { it.toByte() }

    @Before
    fun installKeyStoreStandIn() {
        // Security.addProvider ignores a provider whose name is already installed, so any earlier
        // "AndroidKeyStore" is removed first.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStub())
    }

    @Test
    fun aesRoundTripGivesTheInputBack() {
        val key = AesRsaCipher.generate256bitKey2().encoded
        val input = ByteArray(32) { (it * 7).toByte() }
        val encrypted = AesRsaCipher.encryptWithDefaultPadding(input, key, iv, CipherMode.CBC)
        assertFalse(input.contentEquals(encrypted))
        assertArrayEquals(input, AesRsaCipher.decryptWithDefaultPadding(encrypted, key, iv, CipherMode.CBC))
    }

    @Test
    fun aesRefusesInputThatIsNotWholeBlocksAfterLoggingIt() {
        val key = AesRsaCipher.generate256bitKey2().encoded
        try {
            // 20 bytes is one 16-byte block plus 4 bytes. With default padding the test expects no
            // padding to be added, so the cipher fails, and AesRsaCipher must log the cause and
            // rethrow it wrapped in IllegalStateException.
            AesRsaCipher.encryptWithDefaultPadding(ByteArray(20), key, iv, CipherMode.CBC)
            throw AssertionError("20 bytes were encrypted")
        } catch (expected: IllegalStateException) {
            assertTrue(expected.cause is IllegalBlockSizeException)
            assertTrue(ShadowLog.getLogsForTag("AesRsaCipher").any { it.throwable != null })
        }
    }

    @Test
    @Suppress("DEPRECATION")
    fun generatedKeyIs256BitAes() {
        val key = AesRsaCipher.generateKey()
        assertEquals("AES", key.algorithm)
        assertEquals(32, key.encoded.size)
    }

    @Test
    @Suppress("DEPRECATION")
    fun rsaRoundTripThroughTheKeyStoreAlias() {
        val context = RuntimeEnvironment.getApplication()
        val input = "secret".toByteArray()
        val encrypted = AesRsaCipher.encryptRsa(context, "test-alias", input)!!
        assertArrayEquals(input, AesRsaCipher.decryptRsa(context, "test-alias", encrypted))
    }
}
