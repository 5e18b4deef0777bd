/*
 * Retrofit interface for the startup update check, posting a StartupRequest body.
 */
package com.torlelia.copilot

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface StartupApi {
    @POST("backend_api/og_app_update_todo.php")
    fun getStartupTodo(
        @Body request: StartupRequest
    ): Call<StartupResponse>
}
