package io.ellarix.gradle.internal

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

// UUID bit layout constants for UUIDv7 generation.
private const val UNIX_TS_MS_MASK = 0xFFFF_FFFF_FFFFL      // lower 48 bits of timestamp
private const val UUID_V7_VERSION_NIBBLE = 0x7000L         // version 7 in bits 12-15
private const val UUID_V7_RAND_A_BOUND = 0x1000           // 12 bits of rand_a
private const val UUID_V7_TS_SHIFT = 16                   // timestamp shifted to upper 48 bits
private const val UUID_LSB_RAND_MASK = 0x3FFFFFFFFFFFFFFFL // 62 bits of rand_b
private const val SHA1_BUFFER_BYTES = 8 * 1024             // read buffer for file hashing

/**
 * Builds a UUIDv7 string, time-ordered by milliseconds; if any step throws, a random UUID is
 * returned instead, so callers always get a parseable UUID.
 */
internal fun generateBuildId(): String = try {
    // Keeps only the low 48 bits, which is the width of the UUIDv7 timestamp field.
    val tsMs = System.currentTimeMillis() and UNIX_TS_MS_MASK
    val rand = SecureRandom()
    // The bound keeps randA under 0x1000, so its 12 bits never overlap the version nibble.
    val randA = rand.nextInt(UUID_V7_RAND_A_BOUND).toLong()
    val randB = rand.nextLong()

    // Layout: timestamp in bits 16-63, version 7 in bits 12-15, rand_a in bits 0-11. For example,
    // tsMs = 1 gives 0x0000_0000_0001_7xxx.
    val msb = (tsMs shl UUID_V7_TS_SHIFT) or UUID_V7_VERSION_NIBBLE or randA
    // Clearing the top two bits and then setting the sign bit leaves them as binary 10, the RFC
    // 4122 variant.
    val lsb = (randB and UUID_LSB_RAND_MASK) or Long.MIN_VALUE
    UUID(msb, lsb).toString()
} catch (e: Exception) {
    UUID.randomUUID().toString()
}

internal fun sha1HexOf(file: File): String {
    val digest = MessageDigest.getInstance("SHA-1")
    FileInputStream(file).buffered(SHA1_BUFFER_BYTES).use { input: BufferedInputStream ->
        val buf = ByteArray(SHA1_BUFFER_BYTES)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
    }
    // Locale.ROOT keeps the hex digits independent of the default locale. Each byte becomes two
    // lowercase digits, so the result is always 40 characters.
    return digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
}

/**
 * Validates that [buildId] is a parseable UUID, so that a corrupted or empty build-id file
 * fails the build. [sourcePath] is included in the error message to point at the exact file.
 */
internal fun requireBuildIdFormat(buildId: String, sourcePath: String) {
    try {
        UUID.fromString(buildId)
    } catch (e: IllegalArgumentException) {
        throw IllegalStateException(
            "[Ellarix] Build ID in '$sourcePath' is not a valid UUID: '$buildId' — " +
                "corrupted or empty build-id file; re-run the build so generateEllarixBuildId " +
                "regenerates it.",
            e,
        )
    }
}
