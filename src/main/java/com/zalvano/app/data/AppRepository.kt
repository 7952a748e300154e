/*
 * Builds and caches Retrofit clients for a configurable server address and bearer token, and
 * exposes one suspend method per backend endpoint. Every business method goes through call, which
 * first uses ensureApi to load the address and token from SettingsStore once, then runs the
 * request and turns network and HTTP failures into ApiException. Changing the address or token
 * rebuilds two clients: a normal one and a chat one with a 60-second read timeout. A 401 clears
 * the stored token and emits on authInvalidated.
 */
package com.zalvano.app.data

import android.content.Context
import com.zalvano.app.data.local.SettingsStore
import com.zalvano.app.data.model.ApiErrorBody
import com.zalvano.app.data.model.AppLatestResp
import com.zalvano.app.data.model.ChatMessage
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
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * 统一仓库：持有 OkHttp + Retrofit 客户端（手动构建，BaseUrl 可运行期切换），
 * 读写服务器地址与 token，并把所有网络调用的错误收口成 [ApiException]。
 */
class AppRepository(private val context: Context) {

    val settings = SettingsStore(context)

    /**
     * ignoreUnknownKeys lets responses carry extra fields without failing to decode, and
     * encodeDefaults makes request bodies include properties left at their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** token 失效通知：缓冲 1 个、溢出丢最旧，用 tryEmit 发射不挂起。 */
    private val _authInvalidated = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * This is a read-only view, so only call can emit the invalidation signal.
     */
    val authInvalidated = _authInvalidated.asSharedFlow()

    /** 构建一套 Retrofit 实例 */
    private fun buildApi(baseUrl: String, token: String?, readTimeoutSec: Long = 15): ZalvanoApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val b = chain.request().newBuilder()
                // The token is captured when the client is built, so a new token only applies
                // after buildApi runs again. A null token sends no Authorization header.
                if (token != null) b.header("Authorization", "Bearer $token")
                chain.proceed(b.build())
            }
            .build()
        val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ZalvanoApi::class.java)
    }

    /** 缓存的 API 实例；地址或 token 变化时重建 */
    @Volatile private var api: ZalvanoApi = buildApi("https://api.example/", null)
    /**
     * This client uses the same address and token as api, but its read timeout is 60 seconds
     * instead of the default 15.
     */
    @Volatile private var chatApi: ZalvanoApi = buildApi("https://api.example/", null, 60)
    @Volatile private var curUrl: String = "https://api.example/"
    @Volatile private var curToken: String? = null
    /**
     * The stored settings are read at most once, when this is false. After that, curUrl and
     * curToken change only through updateServerUrl, saveToken and clearToken.
     */
    @Volatile private var initialized = false

    /** 确保已按当前配置初始化 API（从 SettingsStore 读取一次） */
    private suspend fun ensureApi(): ZalvanoApi {
        if (!initialized) {
            val u = settings.serverUrl()
            val t = settings.token()
            // The clients are rebuilt only when the stored values differ from the current ones. If
            // the stored URL equals the default and there is no token, the existing clients are
            // kept.
            if (u != curUrl || t != curToken) {
                curUrl = u; curToken = t
                api = buildApi(u, t)
                chatApi = buildApi(u, t, 60)
            }
            initialized = true
        }
        return api
    }

    /** 保存服务器地址并重建 API 实例 */
    suspend fun updateServerUrl(url: String) {
        // The URL is saved first, then both clients are rebuilt with it, keeping the current
        // token.
        settings.saveServerUrl(url)
        curUrl = url
        api = buildApi(url, curToken)
        chatApi = buildApi(url, curToken, 60)
    }

    /** 保存登录 token，并重建 API 实例让后续请求携带鉴权头 */
    suspend fun saveToken(token: String?) {
        settings.saveToken(token)
        curToken = token
        api = buildApi(curUrl, token)
        chatApi = buildApi(curUrl, token, 60)
    }

    /** 登出：清 token 并重建 API 实例 */
    suspend fun clearToken() {
        settings.saveToken(null)
        curToken = null
        api = buildApi(curUrl, null)
        chatApi = buildApi(curUrl, null, 60)
    }

    /** 当前是否已登录（存在 token） */
    suspend fun hasToken(): Boolean = !settings.token().isNullOrEmpty()

    /** 通用调用：把 Retrofit/网络异常统一转 ApiException */
    private suspend fun <T> call(block: suspend (ZalvanoApi) -> T): T {
        val a = ensureApi()
        try {
            return block(a)
        } catch (e: IOException) {
            // The original IOException is dropped, and callers get only the fixed NETWORK code and
            // message.
            throw ApiException("NETWORK", "网络连接失败，请检查网络或服务器地址")
        } catch (e: HttpException) {
            // 尝试从响应体解析统一错误体
            val parsed = try {
                // A missing error body becomes an empty string, which fails to decode and yields
                // null. For example, a 404 with an unreadable body gives the code "HTTP_404" and a
                // message containing 404.
                val body = e.response()?.errorBody()?.string().orEmpty()
                json.decodeFromString<ApiErrorBody>(body).error
            } catch (_: Exception) {
                null
            }
            val code = parsed?.code ?: "HTTP_${e.code()}"
            // 401 → token 已失效：清 token 并发出失效通知。
            if (code == "UNAUTHORIZED" || code == "HTTP_401") {
                clearToken()
                // tryEmit never suspends. With one buffer slot and DROP_OLDEST, a burst of 401s
                // collapses into pending signals, and with replay 0 a signal sent while nobody is
                // collecting is lost.
                _authInvalidated.tryEmit(Unit)
            }
            val msg = parsed?.message ?: "请求失败（${e.code()}）"
            throw ApiException(code, msg)
        }
    }

    // ====== 业务方法 ======

    suspend fun sendCode(email: String): SendCodeResp = call { it.sendCode(SendCodeReq(email.trim())) }

    suspend fun register(req: RegisterReq): RegisterResp = call { it.register(req) }

    /**
     * The email is trimmed, but the code is sent unchanged.
     */
    suspend fun login(email: String, code: String): LoginResp =
        call { it.login(LoginReq(email.trim(), code)) }

    suspend fun home(): HomeResp = call { it.home() }

    suspend fun sign(): SignResp = call { it.sign() }

    suspend fun settle(smoked: Boolean): SettleResp = call { it.settle(SettleReq(smoked)) }

    suspend fun leaderboard(): LeaderboardResp = call { it.leaderboard() }

    suspend fun profile(): ProfileResp = call { it.profile() }

    suspend fun updateProfile(req: UpdateProfileReq): UpdateProfileResp = call { it.updateProfile(req) }

    suspend fun dailyRecords(): DailyRecordsResp = call { it.dailyRecords() }

    suspend fun pointRecords(): PointRecordsResp = call { it.pointRecords() }

    suspend fun relapseBox(): RelapseBoxResp = call { it.relapseBox() }

    suspend fun recordCigarette(): RelapseBoxResp = call { it.recordCigarette() }

    suspend fun appLatest(): AppLatestResp = call { it.appLatest() }

    /** AI 聊天：走长超时（60s）的 chatApi，携带当前 token */
    suspend fun chat(messages: List<ChatMessage>): ChatResp =
        call { chatApi.chat(ChatReq(messages)) }
}
