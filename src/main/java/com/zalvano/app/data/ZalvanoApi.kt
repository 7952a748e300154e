/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions. Each one returns the
 * decoded response type, or throws when the call fails or returns a non-2xx status. The paths have
 * no leading slash, so they resolve against the Retrofit base URL. The endpoints cover app
 * version, auth, profile, home, leaderboard, check-ins, records and chat. Only the send-code,
 * login, register, updateProfile, settle and chat calls send a request body.
 */
package com.zalvano.app.data

import com.zalvano.app.data.model.AppLatestResp
import com.zalvano.app.data.model.ChatReq
import com.zalvano.app.data.model.ChatResp
import com.zalvano.app.data.model.DailyRecordsResp
import com.zalvano.app.data.model.HomeResp
import com.zalvano.app.data.model.LeaderboardResp
import com.zalvano.app.data.model.LoginReq
import com.zalvano.app.data.model.LoginResp
import com.zalvano.app.data.model.PointRecordsResp
import com.zalvano.app.data.model.ProfileResp
import com.zalvano.app.data.model.RegisterReq
import com.zalvano.app.data.model.RegisterResp
import com.zalvano.app.data.model.RelapseBoxResp
import com.zalvano.app.data.model.SendCodeReq
import com.zalvano.app.data.model.SendCodeResp
import com.zalvano.app.data.model.SettleReq
import com.zalvano.app.data.model.SettleResp
import com.zalvano.app.data.model.SignResp
import com.zalvano.app.data.model.UpdateProfileReq
import com.zalvano.app.data.model.UpdateProfileResp
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * zalvano 云后端客户端。
 */
interface ZalvanoApi {

    @GET("api/app/latest")
    suspend fun appLatest(): AppLatestResp

    @POST("api/auth/send-code")
    suspend fun sendCode(@Body body: SendCodeReq): SendCodeResp

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginReq): LoginResp

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterReq): RegisterResp

    @GET("api/profile")
    suspend fun profile(): ProfileResp

    /**
     * Same path as profile(), but a PUT with a body.
     */
    @PUT("api/profile")
    suspend fun updateProfile(@Body body: UpdateProfileReq): UpdateProfileResp

    @GET("api/home")
    suspend fun home(): HomeResp

    @GET("api/leaderboard")
    suspend fun leaderboard(): LeaderboardResp

    @POST("api/checkin/sign")
    suspend fun sign(): SignResp

    @POST("api/checkin/settle")
    suspend fun settle(@Body body: SettleReq): SettleResp

    /**
     * Takes no body and returns the same RelapseBoxResp type as relapseBox().
     */
    @POST("api/checkin/justone")
    suspend fun recordCigarette(): RelapseBoxResp

    @GET("api/relapse/box")
    suspend fun relapseBox(): RelapseBoxResp

    @GET("api/records/daily")
    suspend fun dailyRecords(): DailyRecordsResp

    @GET("api/records/points")
    suspend fun pointRecords(): PointRecordsResp

    @POST("api/chat")
    suspend fun chat(@Body body: ChatReq): ChatResp
}
