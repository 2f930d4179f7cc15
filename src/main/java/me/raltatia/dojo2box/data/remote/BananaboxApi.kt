/*
 * Declares the Retrofit endpoints for the bananabox queue, each returning an unexecuted Call that
 * the caller must execute or enqueue. The paths have no leading slash, so Retrofit resolves them
 * against the base URL's path. Single entries are addressed by a string id in the path, and DTO
 * bodies and responses need a JSON converter on the Retrofit instance.
 */
package me.raltatia.dojo2box.data.remote

import me.raltatia.dojo2box.data.remote.dto.ActionResponse
import me.raltatia.dojo2box.data.remote.dto.BananaboxStatusResponse
import me.raltatia.dojo2box.data.remote.dto.EntryDetailResponse
import me.raltatia.dojo2box.data.remote.dto.EntryUpdateRequest
import me.raltatia.dojo2box.data.remote.dto.EntryUpdateResponse
import me.raltatia.dojo2box.data.remote.dto.FileEntryRequest
import me.raltatia.dojo2box.data.remote.dto.FileEntryResponse
import me.raltatia.dojo2box.data.remote.dto.QueueListResponse
import me.raltatia.dojo2box.data.remote.dto.RetranscribeRequest
import me.raltatia.dojo2box.data.remote.dto.UploadResponse
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface BananaboxApi {
    @GET("api/vault/v1/bananabox/status")
    fun getStatus(): Call<BananaboxStatusResponse>

    /**
     * Retrofit omits a null status from the query string, so the list is unfiltered; limit 50 with
     * offset 50 requests the page after the default one.
     */
    @GET("api/vault/v1/bananabox/queue")
    fun listQueue(
        @Query("status") status: String? = null,
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0,
    ): Call<QueueListResponse>

    @GET("api/vault/v1/bananabox/entries/{id}")
    fun getEntry(@Path("id") id: String): Call<EntryDetailResponse>

    /**
     * The body comes back unconverted, so the caller reads the image bytes and must close it.
     */
    @GET("api/vault/v1/bananabox/images/{id}")
    fun getImage(@Path("id") id: String): Call<ResponseBody>

    /**
     * The caller builds the single part, including its form name and media type.
     */
    @Multipart
    @POST("api/vault/v1/bananabox/upload")
    fun upload(
        @Part image: MultipartBody.Part,
    ): Call<UploadResponse>

    /**
     * When no body is passed, a RetranscribeRequest built from its defaults is sent.
     */
    @POST("api/vault/v1/bananabox/entries/{id}/retranscribe")
    fun retranscribe(
        @Path("id") id: String,
        @Body body: RetranscribeRequest = RetranscribeRequest(),
    ): Call<ActionResponse>

    @POST("api/vault/v1/bananabox/entries/{id}/file")
    fun fileEntry(
        @Path("id") id: String,
        @Body body: FileEntryRequest,
    ): Call<FileEntryResponse>

    @DELETE("api/vault/v1/bananabox/entries/{id}")
    fun discardEntry(@Path("id") id: String): Call<ActionResponse>

    /**
     * The etag goes out as If-Match, so the server can refuse the update if the entry has changed.
     */
    @PUT("api/vault/v1/bananabox/entries/{id}")
    fun updateEntry(
        @Path("id") id: String,
        @Body body: EntryUpdateRequest,
        @Header("If-Match") etag: String,
    ): Call<EntryUpdateResponse>
}
