/*
 * Holds five read-only values; as a data class it gains equals, hashCode and copy.
 */
package com.torlelia.copilot

internal data class StartupResponse(
    val needsUpdate: Boolean,
    val message: String,
    val downloadUrl: String,
    val versionNr: String,
    val createdAt: Long
)
