/*
 * One home-screen tile: icon resource, title, enabled flag and click action.
 */
package com.torlelia.copilot

data class HomeTile(
    val iconResId: Int,
    val title: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)
