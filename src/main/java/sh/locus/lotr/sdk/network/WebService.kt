package sh.locus.lotr.sdk.network

import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import sh.locus.lotr.model.BulkUpdates
import sh.locus.lotr.model.FileUploadResponse
import sh.locus.lotr.model.SdkInitRequest
import sh.locus.lotr.model.SdkInitializationResponse
import sh.locus.lotr.model.User
import sh.locus.lotr.model.UserStatus

/**
 * The backend's calls, relative to the base URL that AppModule gives Retrofit.
 */
interface WebService {
    @POST("client/{clientId}/user/{userId}/init")
    fun initSdk(@Path("clientId") clientId: String, @Path("userId") userId: String,
                @Body sdkInitRequest: SdkInitRequest): Observable<SdkInitializationResponse>

    @PUT("client/{clientId}/user/{userId}/status")
    fun updateUserStatus(@Path("clientId") clientId: String, @Path("userId") userId: String,
                         @Body userStatus: UserStatus): Observable<User>

    @POST("client/{clientId}/user/{userId}/updates")
    fun sendBulkUpdates(@Path("clientId") clientId: String, @Path("userId") userId: String,
                        @Body bulkUpdates: BulkUpdates): Completable

    @Multipart
    @POST("client/{clientId}/task/{taskId}/file/{filename}")
    fun uploadFile(@Path("clientId") clientId: String, @Path("taskId") taskId: String,
                   @Path("filename") filenameOnServer: String,
                   @Part file: MultipartBody.Part): Observable<FileUploadResponse>
}
