/*
 * Checks BitTester.isBitSet against the constant 0b10100101, where index 0 is the lowest bit.
 */
package com.oblevex.justinmobile.obscured

import org.junit.Assert.assertEquals
import org.junit.Test

class BitTesterTest {
    @Test
    fun readsEachBitOfTheByte() {
        // The value 165 becomes the byte -91, so index 7 reads the sign bit.
        val bits = (0..7).map { BitTester.isBitSet(0b10100101.toByte(), it) }
        assertEquals(listOf(true, false, true, false, false, true, false, true), bits)
    }
}
