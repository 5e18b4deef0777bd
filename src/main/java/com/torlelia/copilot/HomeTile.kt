package com.torlelia.copilot

/**
 * onClick is only wired up by HomeTileAdapter when enabled is true.
 */
data class HomeTile(
    val iconRes: Int,
    val label: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)
