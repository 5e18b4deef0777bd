/*
 * JSON body carrying the current app version for the update check.
 */
package com.torlelia.copilot

internal data class StartupRequest(val currentVersion: String)
