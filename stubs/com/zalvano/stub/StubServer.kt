/*
 * StubServer: a stand-in for the app's HTTP backend, which cannot be had. It was written from the
 * app's callers (ZalvanoApi's 15 routes, AppRepository's error parsing, the DTOs in
 * data/model and how the view models use them), not from any backend source. All state lives in
 * memory in one instance; it serves tests and the start command on 127.0.0.1.
 * Every answer is computed from that state and [StubServer.clock]; JSON is written and read with
 * the app's own @Serializable DTOs, so it is shaped exactly as the app expects.
 */
package com.zalvano.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zalvano.app.data.model.*
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class StubServer(val appVersion: String = "1.0.0") {
    /** Source of "now"; tests replace it to move through the day. "Today" is its date. */
    var clock: () -> LocalDateTime = { LocalDateTime.now() }

    private var server: HttpServer? = null

    /** Base URL with a trailing slash, e.g. "http://127.0.0.1:PORT/". Valid after [start]. */
    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "StubServer not started" }.address.port}/"

    /** Binds 127.0.0.1 on a free port and starts serving. */
    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---------------------------------------------------------------- state

    private class User(
        val id: Long, val email: String, val name: String, val gender: String, var age: Int,
        val smokeYears: Int, var frequency: String, var dailyCost: Double, val createdAt: String,
    ) {
        var points = 0
        val days = java.util.TreeMap<LocalDate, Day>()
        val pointLog = mutableListOf<PointRecordDto>()
    }

    /** One user's day. result is null until settled, then "success" / "smoked" / "blank". */
    private class Day {
        var signedAt: String? = null
        var result: String? = null
        var saved = 0.0
        var basePoints = 0
        var bonus = 0
        var relapse = 0
    }

    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    private val lock = Any()
    private val users = mutableListOf<User>() // registration order: breaks leaderboard ties
    private val codes = HashMap<String, String>() // email -> pending verification code
    private val tokens = HashMap<String, User>()
    private var nextPointId = 1L

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private fun today() = clock().toLocalDate()
    private fun iso(t: LocalDateTime) =
        t.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

    // ---------------------------------------------------------------- HTTP plumbing

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            synchronized(lock) { 200 to route(ex) }
        } catch (e: ApiError) {
            e.status to errorJson(e.code, e.message ?: "")
        } catch (e: IllegalArgumentException) { // includes kotlinx SerializationException
            400 to errorJson("BAD_REQUEST", "请求格式错误")
        } catch (e: Exception) {
            500 to errorJson("INTERNAL", "服务器内部错误")
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun errorJson(code: String, message: String) =
        json.encodeToString(ApiErrorBody.serializer(), ApiErrorBody(ApiErrorInfo(code, message)))

    private fun <T> enc(s: KSerializer<T>, v: T): String = json.encodeToString(s, v)

    private fun route(ex: HttpExchange): String {
        val key = ex.requestMethod.uppercase() + " " + ex.requestURI.path.trim('/')
        fun <T> body(s: KSerializer<T>): T =
            json.decodeFromString(s, ex.requestBody.readBytes().toString(Charsets.UTF_8))
        when (key) { // open routes
            "POST api/auth/send-code" -> return enc(SendCodeResp.serializer(), sendCode(body(SendCodeReq.serializer())))
            "POST api/auth/login" -> return enc(LoginResp.serializer(), login(body(LoginReq.serializer())))
            "POST api/auth/register" -> return enc(RegisterResp.serializer(), register(body(RegisterReq.serializer())))
            "GET api/app/latest" -> return enc(AppLatestResp.serializer(), AppLatestResp(
                version = appVersion, changelog = "本地替身服务器：无更新内容", size = 0L, url = "${url}download/app.apk"))
        }
        if (key !in AUTHED_ROUTES) throw ApiError(404, "NOT_FOUND", "接口不存在")
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val u = token?.let { tokens[it] } ?: throw ApiError(401, "UNAUTHORIZED", "登录已失效，请重新登录")
        return when (key) {
            "GET api/home" -> enc(HomeResp.serializer(), home(u))
            "POST api/checkin/sign" -> enc(SignResp.serializer(), sign(u))
            "POST api/checkin/settle" -> enc(SettleResp.serializer(), settle(u, body(SettleReq.serializer()).smoked))
            "POST api/checkin/justone" -> enc(RelapseBoxResp.serializer(), justOne(u))
            "GET api/relapse/box" -> enc(RelapseBoxResp.serializer(), relapseBox(u, null))
            "GET api/records/daily" -> enc(DailyRecordsResp.serializer(), dailyRecords(u))
            "GET api/records/points" -> enc(PointRecordsResp.serializer(), PointRecordsResp(u.pointLog.reversed()))
            "GET api/leaderboard" -> enc(LeaderboardResp.serializer(), leaderboard(u))
            "GET api/profile" -> enc(ProfileResp.serializer(), profile(u))
            "PUT api/profile" -> enc(UpdateProfileResp.serializer(), updateProfile(u, body(UpdateProfileReq.serializer())))
            "POST api/chat" -> enc(ChatResp.serializer(), chat(u, body(ChatReq.serializer())))
            else -> throw ApiError(404, "NOT_FOUND", "接口不存在")
        }
    }

    // ---------------------------------------------------------------- auth

    private fun cleanEmail(raw: String): String {
        val e = raw.trim().lowercase()
        if (e.isEmpty()) throw ApiError(400, "EMAIL_REQUIRED", "请输入邮箱")
        if (!EMAIL.matches(e)) throw ApiError(400, "INVALID_EMAIL", "邮箱格式不正确")
        return e
    }

    /** Codes do not expire in the stub; a code is consumed by a successful login or register. */
    private fun checkCode(email: String, code: String) {
        if (code.isBlank() || codes[email] != code.trim()) throw ApiError(400, "INVALID_CODE", "验证码错误或已过期")
    }

    private fun sendCode(req: SendCodeReq): SendCodeResp {
        val email = cleanEmail(req.email)
        val code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        codes[email] = code
        return SendCodeResp(sent = true, expiresInSec = 300, devCode = code)
    }

    private fun login(req: LoginReq): LoginResp {
        val email = cleanEmail(req.email)
        checkCode(email, req.code)
        val u = users.firstOrNull { it.email == email } ?: throw ApiError(404, "USER_NOT_FOUND", "该邮箱尚未注册")
        codes.remove(email)
        return LoginResp(newToken(u), userDto(u))
    }

    private fun register(req: RegisterReq): RegisterResp {
        val email = cleanEmail(req.email)
        if (users.any { it.email == email }) throw ApiError(409, "EMAIL_EXISTS", "该邮箱已注册，请直接登录")
        checkCode(email, req.code)
        checkAge(req.age)
        if (req.smokeYears !in 0..80) throw ApiError(400, "INVALID_SMOKE_YEARS", "抽烟年限应在 0-80 之间")
        checkFrequency(req.frequency)
        checkCost(req.dailyCost)
        var name: String
        do {
            name = "宿主" + Random.nextInt(1000, 10000)
        } while (users.any { it.name == name })
        val u = User(users.size + 1L, email, name, req.gender, req.age, req.smokeYears, req.frequency,
            req.dailyCost, iso(clock()))
        users += u
        codes.remove(email)
        return RegisterResp(newToken(u), userDto(u), ActivationDto(monthSaved = 30 * u.dailyCost, dailyCost = u.dailyCost))
    }

    private fun newToken(u: User): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u }

    private fun checkAge(age: Int) {
        if (age !in 10..100) throw ApiError(400, "INVALID_AGE", "年龄应在 10-100 之间")
    }

    private fun checkCost(cost: Double) {
        if (!(cost > 0.0) || cost.isInfinite()) throw ApiError(400, "INVALID_DAILY_COST", "单日成本应大于 0")
    }

    private fun checkFrequency(f: String) {
        if (SMOKE_FREQUENCY_OPTIONS.none { it.first == f }) throw ApiError(400, "INVALID_FREQUENCY", "抽烟频率无效")
    }

    private fun userDto(u: User) = UserDto(u.id, u.email, u.name, u.gender, u.age, u.smokeYears, u.frequency,
        u.dailyCost, u.points, u.createdAt)

    // ---------------------------------------------------------------- check-in loop

    /** Phase of [d] (today's record, may be null) at [now]; names match the app's TodayPhase. */
    private fun phase(d: Day?, now: LocalDateTime): String {
        val signed = d?.signedAt != null
        return when {
            d?.result != null -> "SETTLED"
            now.hour < SIGN_OPEN_HOUR -> "BEFORE_SIGNIN"
            now.hour < SETTLE_OPEN_HOUR -> if (signed) "SIGNED_WAITING" else "SIGNIN_OPEN"
            else -> if (signed) "SETTLE_OPEN" else "SETTLE_OPEN_UNSIGNED"
        }
    }

    /** Consecutive "success" days ending today (or yesterday while today is unsettled). */
    private fun streak(u: User): Int {
        val t = today()
        val todayResult = u.days[t]?.result
        if (todayResult != null && todayResult != "success") return 0
        var d = if (todayResult == "success") t else t.minusDays(1)
        var n = 0
        while (u.days[d]?.result == "success") { n++; d = d.minusDays(1) }
        return n
    }

    private fun stats(u: User) = StatsDto(
        totalSuccessDays = u.days.values.count { it.result == "success" },
        totalSaved = u.days.values.sumOf { it.saved },
        currentStreak = streak(u),
        points = u.points,
    )

    private fun food(saved: Double): FoodDto {
        val i = FOOD_TIERS.indexOfLast { saved >= it.price }
        val current = FOOD_TIERS.getOrNull(i)
        val next = FOOD_TIERS.getOrNull(i + 1)
        val base = current?.price ?: 0.0
        val progress = if (next == null) 1.0 else ((saved - base) / (next.price - base)).coerceIn(0.0, 1.0)
        val count = if (current == null) 0 else kotlin.math.floor(saved / current.price).toInt()
        return FoodDto(saved, current, next, progress, count)
    }

    private fun home(u: User): HomeResp {
        val now = clock()
        val d = u.days[now.toLocalDate()]
        val st = stats(u)
        val today = TodayDto(now.toLocalDate().toString(), phase(d, now), d?.signedAt != null, d?.result != null, d?.result)
        return HomeResp(HomeUser(u.name, u.dailyCost, u.points), st, today, food(st.totalSaved), HomeAssets())
    }

    private fun sign(u: User): SignResp {
        val now = clock()
        val d = u.days[now.toLocalDate()]
        when {
            d?.signedAt != null -> throw ApiError(409, "ALREADY_SIGNED", "今日已签到")
            phase(d, now) != "SIGNIN_OPEN" -> throw ApiError(400, "SIGN_CLOSED", "不在签到时段（每日 7:00-21:00）")
        }
        val at = iso(now)
        u.days.getOrPut(now.toLocalDate()) { Day() }.signedAt = at
        return SignResp(now.toLocalDate().toString(), at)
    }

    /**
     * smoked -> "smoked" (0 points, streak broken); not smoked and signed -> "success" (base points,
     * dailyCost saved, milestone bonus); not smoked and unsigned -> "blank" (0 points, streak broken).
     */
    private fun settle(u: User, smoked: Boolean): SettleResp {
        val now = clock()
        val date = now.toLocalDate()
        if (u.days[date]?.result != null) throw ApiError(409, "ALREADY_SETTLED", "今日已结算")
        if (now.hour < SETTLE_OPEN_HOUR) throw ApiError(400, "SETTLE_CLOSED", "21:00 后才能进行当日结算")
        val d = u.days.getOrPut(date) { Day() }
        val signed = d.signedAt != null
        d.result = when { smoked -> "smoked"; signed -> "success"; else -> "blank" }
        var milestone: Int? = null
        if (d.result == "success") {
            d.basePoints = BASE_POINTS
            d.saved = u.dailyCost
            val s = streak(u)
            MILESTONES[s]?.let { d.bonus = it; milestone = s }
        }
        val change = d.basePoints + d.bonus
        u.points += change
        val note = when (d.result) {
            "success" -> "当日结算·成功戒断" + (milestone?.let { "（连续${it}天奖励 +${d.bonus}）" } ?: "")
            "smoked" -> "当日结算·破戒"
            else -> "当日结算·未签到"
        }
        u.pointLog += PointRecordDto(nextPointId++, "settle", change, u.points, note, iso(now))
        val st = stats(u)
        return SettleResp(d.result!!, date.toString(), signed, change, d.basePoints, d.bonus, milestone,
            u.points, st, food(st.totalSaved))
    }

    /** Days with anything recorded, newest first; signed-but-unsettled days read "signed". */
    private fun dailyRecords(u: User) = DailyRecordsResp(u.days.descendingMap().map { (date, d) ->
        DailyRecordDto(
            date = date.toString(),
            status = d.result ?: if (d.signedAt != null) "signed" else "none",
            signed = d.signedAt != null, settled = d.result != null, savedMoney = d.saved,
            pointsChange = d.basePoints + d.bonus, bonusPoints = d.bonus, relapseCount = d.relapse,
        )
    })

    // ---------------------------------------------------------------- relapse box

    private fun justOne(u: User): RelapseBoxResp {
        val now = clock()
        u.days.getOrPut(now.toLocalDate()) { Day() }.relapse++
        return relapseBox(u, iso(now))
    }

    private fun relapseBox(u: User, recordedAt: String?): RelapseBoxResp {
        val todayCount = u.days[today()]?.relapse ?: 0
        val total = u.days.values.sumOf { it.relapse }
        val days = u.days.descendingMap().filter { it.value.relapse > 0 }.map { RelapseDayDto(it.key.toString(), it.value.relapse) }
        val warning = "宿主今日已记录 $todayCount 支，累计 $total 支。" +
            if (total >= RELAPSE_THRESHOLD) "已超过警戒线 $RELAPSE_THRESHOLD 支，请立即停止！" else "每一支都在拖慢肺部修复，请克制！"
        return RelapseBoxResp(todayCount, total, days, recordedAt, RELAPSE_THRESHOLD, total >= RELAPSE_THRESHOLD, warning)
    }

    // ---------------------------------------------------------------- leaderboard & profile

    /** All users by points, highest first; equal points keep registration order. */
    private fun ranking() = users.sortedByDescending { it.points }

    private fun leaderboard(u: User): LeaderboardResp {
        val ranked = ranking()
        val me = ranked.indexOf(u) + 1
        val items = ranked.mapIndexed { i, x -> LeaderboardItem(i + 1, x.name, x.points, x === u) }
        return LeaderboardResp(me, ranked.size, ranked.size - me, items)
    }

    private fun profile(u: User) = ProfileResp(userDto(u), stats(u), ranking().indexOf(u) + 1, users.size)

    private fun updateProfile(u: User, req: UpdateProfileReq): UpdateProfileResp {
        req.age?.let { checkAge(it) }
        req.dailyCost?.let { checkCost(it) }
        req.smokeFrequency?.let { checkFrequency(it) }
        req.age?.let { u.age = it }
        req.dailyCost?.let { u.dailyCost = it }
        req.smokeFrequency?.let { u.frequency = it }
        return UpdateProfileResp(userDto(u))
    }

    // ---------------------------------------------------------------- chat

    /*
     * Plain stand-in for the AI chat: no model can be had here. The reply only acknowledges the
     * last user message; a message containing "签到" runs the same sign-in as api/checkin/sign and
     * reports it as a "sign" action (ok + result or the error message).
     */
    private fun chat(u: User, req: ChatReq): ChatResp {
        val text = req.messages.lastOrNull { it.role == "user" }?.content?.trim().orEmpty()
        if (text.isEmpty()) return ChatResp("我在，宿主有什么想说的？")
        if (!text.contains("签到")) {
            return ChatResp("收到：「$text」。（离线替身回复）坚持住，每一次克制都算数。")
        }
        val action = try {
            val r = sign(u)
            ChatAction("sign", true, "签到成功（${r.date} ${r.signedAt.substringAfter('T')}）")
        } catch (e: ApiError) {
            ChatAction("sign", false, e.message ?: e.code)
        }
        val reply = if (action.ok) "已为宿主完成今日签到，21:00 后记得结算。" else "签到没有成功：${action.detail}"
        return ChatResp(reply, listOf(action))
    }

    private companion object {
        const val SIGN_OPEN_HOUR = 7
        const val SETTLE_OPEN_HOUR = 21
        const val BASE_POINTS = 10
        const val RELAPSE_THRESHOLD = 20
        /** Streak day -> bonus points granted when a success settle reaches it. */
        val MILESTONES = mapOf(3 to 20, 7 to 50, 14 to 100, 30 to 300)
        val FOOD_TIERS = listOf(
            FoodTier("馒头", 2.0, "🥟"),
            FoodTier("煎饼果子", 8.0, "🌯"),
            FoodTier("牛肉面", 20.0, "🍜"),
            FoodTier("炸鸡全家桶", 60.0, "🍗"),
            FoodTier("火锅", 100.0, "🍲"),
            FoodTier("日料大餐", 300.0, "🍣"),
            FoodTier("米其林晚宴", 1000.0, "🍷"),
        )
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val AUTHED_ROUTES = setOf(
            "GET api/home", "POST api/checkin/sign", "POST api/checkin/settle", "POST api/checkin/justone",
            "GET api/relapse/box", "GET api/records/daily", "GET api/records/points", "GET api/leaderboard",
            "GET api/profile", "PUT api/profile", "POST api/chat",
        )
    }
}
