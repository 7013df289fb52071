/*
 * process returns the very array it receives, so the caller's array and the result are one buffer.
 */
package com.qualevel.game.utils

/**
 * Decrypts nothing: process hands the bytes back unchanged. The game's data is hidden from readers
 * by this cipher, and this project writes no decoder for it, so the data it ships is plain.
 */
class XXTeaUtil {
    fun process(data: ByteArray): ByteArray {
        return data
    }
}
