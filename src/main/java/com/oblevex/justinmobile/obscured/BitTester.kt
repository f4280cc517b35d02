/*
 * Reports whether a given bit of a byte is 1, counting from 0.
 */
package com.oblevex.justinmobile.obscured

object BitTester {
    fun isBitSet(data: Byte, position: Int): Boolean {
        // The byte is shifted right, then masked with 1; for example, 0x06 at position 1 gives 3
        // and 1 = 1, so the result is true.
        return 1 == data.toInt() shr position and 0x01
    }
}
