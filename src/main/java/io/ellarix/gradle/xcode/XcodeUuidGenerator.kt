package io.ellarix.gradle.xcode

import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID

/**
 * Generates Xcode-format UUIDs for project.pbxproj manipulation.
 *
 * Xcode uses 24-character hexadecimal identifiers (96-bit) for entries in project.pbxproj.
 * This format differs from a standard UUID (32 hex digits plus dashes) as it's compact (no
 * dashes) and uses exactly 24 characters instead of 32.
 *
 * CollisionAvoidance: 24 hex characters = 96 bits of entropy
 * - Collisions virtually impossible (96-bit space per project)
 * - Regenerates on collision detection
 *
 * DesignTradeoff: Takes first 12 bytes instead of full 16-byte UUID
 * - Required to match Xcode format exactly (24 hex = 96 bits)
 * - Still 96 bits of randomness, sufficient for project-scale uniqueness
 *
 * Uses at most 100 generation attempts
 * - Fails fast if collision persists (indicates pathological input)
 * - Collisions extremely unlikely in practice
 */
object XcodeUuidGenerator {

    private const val XCODE_UUID_BYTES = 12
    private const val UUID_BYTE_BUFFER_SIZE = 16
    /**
     * Uppercase only, matching the %02X output. There are no word boundaries, so any longer
     * uppercase hex run still yields 24-char slices.
     */
    private val UUID_PATTERN = Regex("[A-F0-9]{24}")

    /**
     * Generates a unique Xcode-format UUID not present in the given PBX content.
     *
     * CollisionCheck: Verifies uniqueness by extracting all existing 24-char hex
     * UUIDs from the whole content.
     *
     * @param existingContent Current project.pbxproj content for collision detection
     * @return 24-character uppercase hex UUID in Xcode format
     * @throws IllegalStateException if 100 attempts fail (statistically impossible with valid inputs)
     */
    fun generateUniqueUuid(existingContent: String): String {
        // Built once. Empty content gives an empty set, and the first candidate is returned.
        val existingUuids = extractExistingUuids(existingContent)
        repeat(100) {
            val candidate = generateXcodeUuid()
            if (candidate !in existingUuids) return candidate
        }
        throw IllegalStateException(
            "Failed to generate unique UUID after 100 attempts. " +
                "This should be statistically impossible."
        )
    }

    /**
     * Generates a UUID in Xcode's 24-character hexadecimal format.
     *
     * CollisionAvoidance: Takes first 12 bytes of standard UUID for 96-bit collision resistance
     * A single buffer holds both longs
     *
     * @return 24 uppercase hex characters in Xcode format
     */
    private fun generateXcodeUuid(): String {
        // Version 4 random UUIDs fix the version nibble in byte 6 and the variant bits in byte 8,
        // so six of the 96 kept bits never vary.
        val uuid = UUID.randomUUID()
        // ByteBuffer is big-endian, so the first 12 bytes are all 8 bytes of mostSignificantBits
        // plus the top 4 of leastSignificantBits.
        val buffer = ByteBuffer.allocate(UUID_BYTE_BUFFER_SIZE)
            .putLong(uuid.mostSignificantBits)
            .putLong(uuid.leastSignificantBits)

        // Take first 12 bytes and convert to 24-char hex per Xcode requirements
        return buffer.array()
            .take(XCODE_UUID_BYTES)
            .joinToString("") { "%02X".format(Locale.ROOT, it) }
    }

    /**
     * Extracts all existing 24-character hex UUIDs from project.pbxproj content.
     *
     * Matches the pattern anywhere in the content.
     *
     * @param content The full project.pbxproj content
     * @return Set of 24-char uppercase hex UUIDs found in the project
     */
    private fun extractExistingUuids(content: String): Set<String> =
        UUID_PATTERN.findAll(content)
            .map { it.value }
            .toSet()
}
