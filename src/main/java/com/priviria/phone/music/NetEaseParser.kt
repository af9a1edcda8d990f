/*
 * Resolves a song link, numeric ID or shared text to song details and a direct audio URL through a
 * remote JSON API, and downloads the cover image or audio bytes. parseSong drives the flow:
 * ensureIp fetches a client IP once, parseSongId or a keyword search finds the song ID, and then
 * song info and the audio URL are fetched. Every API call goes through postJson, which retries
 * once, and through httpFailureText, which turns failures into readable messages. The IP, song
 * info and audio URL are cached in plain mutable fields for the life of the process.
 */
package com.priviria.phone.music

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import kotlin.Result
import org.json.JSONArray
import org.json.JSONObject

/**
 * 网易云音乐直链解析与图片加载 (纯手工NO WEBVIEW无头浏览器 - 支持中文防乱码)
 */
object NetEaseParser {

    /**
     * Requests are posted to BASE_URL, while ORIGIN and REFERER are sent as the Origin and Referer
     * headers of every postJson call.
     */
    private const val BASE_URL = "https://nextmusic.toubiec.cn"
    private const val ORIGIN = "https://wyapi.toubiec.cn"
    private const val REFERER = "https://wyapi.toubiec.cn/"

    // ── 内部缓存 (仅运行时) ──────────────────────────────────
    private val urlCache  = mutableMapOf<String, String?>()
    /**
     * Keyed by song ID. urlCache above may hold null, which records a lookup that ended with no
     * URL and no error, so it must be tested with containsKey rather than a null check.
     */
    private val infoCache = mutableMapOf<String, JSONObject>()
    /**
     * Set only after a successful /api/ip reply, so a failed fetch leaves it null and the next
     * parseSong tries again.
     */
    private var cachedIp: String? = null // 缓存当前来源IP

    // ── 辅助：短链重定向提取 ──────────────────────────────────
    private fun resolveShortUrl(urlStr: String): String {
        // Redirects are turned off so the short link's Location header can be read directly. A
        // non-3xx reply, a blank Location or any exception returns the input unchanged.
        return try {
            val url = java.net.URL(urlStr)
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            val code = conn.responseCode
            if (code in 300..399) {
                val location = conn.getHeaderField("Location")
                conn.disconnect()
                if (!location.isNullOrBlank()) return location
            }
            conn.disconnect()
            urlStr
        } catch (e: Exception) {
            urlStr
        }
    }

    // ── 辅助：从输入中解析 Song ID ──────────────────────────────
    fun parseSongId(input: String): String? {
        var text = input.trim()
        // Input made only of digits is taken as the song ID as is.
        if (text.matches(Regex("^\\d+$"))) return text

        // The character class stops at whitespace and non-ASCII text, so only the URL itself is
        // captured from share text.
        val urlMatcher = Pattern.compile("""https?://[a-zA-Z0-9./_?&=%-]+""").matcher(text)
        if (urlMatcher.find()) {
            val url = urlMatcher.group(0) ?: ""
            if (url.isNotEmpty()) {
                if (url.contains("163cn.tv") || url.contains("163.lu")) {
                    val resolved = resolveShortUrl(url)
                    // The resolved URL is appended rather than swapped in, so the ID regex below
                    // still scans the original text first and the redirect target second.
                    text += " $resolved"
                }
            }
        }

        // Matches "/song/123", "/song?id=123", "?id=123" or "&id=123", and group 1 returns "123".
        val songMatcher = Pattern.compile("""(?:/song(?:/|\?id=)|[?&]id=)(\d+)""").matcher(text)
        if (songMatcher.find()) return songMatcher.group(1)

        return null
    }

    // ── 辅助：提取搜索关键词 ──────────────────────────────────
    fun extractSearchKeyword(input: String): String {
        // A title inside 《》 is preferred when it is non-blank.
        val bracket = Pattern.compile("""《(.*?)》""")
        val matcher = bracket.matcher(input)
        if (matcher.find()) {
            val title = matcher.group(1)?.trim() ?: ""
            if (title.isNotEmpty()) return title
        }

        var clean = input
            .replace(Regex("""https?://\S+"""), "")
            .replace("分享", "")
            .replace("的单曲", "")
        // The .* is greedy, so everything up to the last closing parenthesis is removed.
        clean = clean.replace(Regex("""\(来自@.*\)"""), "")
        clean = clean.replace(Regex("""（来自@.*）"""), "")
        clean = clean.replace(":", " ").replace("：", " ").trim()

        // If cleaning leaves nothing, the trimmed raw input is used as the keyword.
        return if (clean.isNotEmpty()) clean else input.trim()
    }

    // ── 核心：100% HttpURL 纯手工请求引擎 (集成 429 自动避让重试守护) ──
    private fun postJson(endpoint: String, payload: JSONObject): HttpResult? {
        // This is the total number of attempts, not the number of retries: one first try plus one
        // retry.
        val maxRetries = 2 // 最大尝试次数，把 429 的风控抹平在后台
        for (attempt in 0 until maxRetries) {
            // This writes into the caller's payload, so each attempt sends a fresh timestamp.
            payload.put("timestamp", System.currentTimeMillis())
            try {
                val url = URL("$BASE_URL$endpoint")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                conn.doOutput = true
                conn.doInput = true

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("Origin", ORIGIN)
                conn.setRequestProperty("Referer", REFERER)
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")

                val os = OutputStreamWriter(conn.outputStream, "UTF-8")
                os.write(payload.toString())
                os.flush()
                os.close()

                val code = conn.responseCode
                // For 4xx/5xx codes with no error stream, getInputStream throws. The catch below
                // then counts this as a failed attempt.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
                val body = BufferedReader(InputStreamReader(stream, "UTF-8")).use { it.readText() }
                conn.disconnect()

                // 【防封守护】如果被 429 限流了，强行线程休眠 1.5s 再尝试
                if (code == 429 && attempt < maxRetries - 1) {
                    try { Thread.sleep(1500) } catch (ie: InterruptedException) {}
                    continue
                }

                // A non-JSON body still produces a result, with json null and the text kept in
                // raw.
                val json = try { JSONObject(body) } catch (e: Exception) { null }
                return HttpResult(code, json, body)

            } catch (e: Exception) {
                // A null return means no HTTP reply was obtained, and callers report it as a
                // network problem.
                if (attempt == maxRetries - 1) return null
                try { Thread.sleep(800) } catch (ie: InterruptedException) {}
            }
        }
        return null
    }

    // ── 清洗第三方干扰文本与英文错误 ────────────────────────────
    private fun friendlyServerMessage(msg: String?): String? {
        if (msg.isNullOrBlank()) return null
        // Messages that look like script errors or range errors are dropped, so callers fall back
        // to a message built from the HTTP code.
        val banned = listOf("must be in the range", "init[", "is not a function", "undefined", "TypeError", "ReferenceError", "at ")
        if (banned.any { msg.contains(it, ignoreCase = true) }) return null
        return msg
    }

    /**
     * Checks run in order: 429 first, then 5xx, then the server's message, then a generic text
     * with the code.
     */
    private fun httpFailureText(what: String, res: HttpResult): String {
        if (res.code == 429) return "$what 被限流了(HTTP 429)，等十几秒再试一次即可"
        if (res.code in 500..599) return "$what 服务端错误(HTTP ${res.code})，稍后重试"
        val friendly = friendlyServerMessage(res.json?.optString("message"))
        return if (friendly != null) "$what 失败：$friendly" else "$what 失败(HTTP ${res.code})，稍后重试"
    }

    /**
     * Returns the cached IP, or "" on any failure; parseSong treats "" as the service being
     * unavailable.
     */
    private fun ensureIp(): String {
        cachedIp?.let { return it }
        try {
            val result = postJson("/api/ip", JSONObject()) ?: return ""
            if (result.code !in 200..299) return ""
            val json = result.json ?: return ""
            if (json.optInt("code") != 200) return ""
            val ip = json.optJSONObject("data")?.optString("ip")
            if (!ip.isNullOrBlank()) {
                cachedIp = ip
                return ip
            }
        } catch (e: Exception) {}
        return ""
    }

    // ── 获取单曲直链以及元数据 ────────────────────────────────────
    fun parseSong(query: String): Result<NetEaseSongInfo> {
        return try {
            // Fails early without an IP, because every later request sends it.
            val ip = ensureIp()
            if (ip.isEmpty()) {
                return Result.failure(Exception("解析服务暂时不可用（未取到接入 IP），可能是网络问题或服务限流，请稍后重试"))
            }

            // If no ID can be parsed, a keyword search runs and its first hit is used.
            var songId = parseSongId(query)
            if (songId == null) {
                val keyword = extractSearchKeyword(query)
                val body = JSONObject().apply {
                    put("keyword", keyword)
                    put("type", 1)
                    put("limit", 5)
                    put("offset", 0)
                    if (ip.isNotEmpty()) put("ip", ip)
                }
                val res = postJson("/api/search", body) ?: return Result.failure(Exception("网络异常，请检查网络后重试"))
                if (res.code !in 200..299) return Result.failure(Exception(httpFailureText("搜索", res)))

                val json = res.json ?: return Result.failure(Exception("搜索返回格式异常，请重试"))
                val dataField = json.opt("data")
                // The song list is accepted as data itself, or as data.songs or data.list.
                val songs = when (dataField) {
                    is JSONArray  -> dataField
                    is JSONObject -> dataField.optJSONArray("songs") ?: dataField.optJSONArray("list")
                    else          -> null
                }
                if (songs == null || songs.length() == 0) {
                    return Result.failure(Exception("未搜索到《$keyword》，请换关键词或提供歌曲链接"))
                }
                // optString gives "" when the hit has no id, which the check below rejects.
                songId = songs.getJSONObject(0).optString("id")
            }

            if (songId.isNullOrEmpty()) return Result.failure(Exception("未能识别歌曲 ID"))

            // 查阅歌曲信息
            val info: JSONObject = infoCache[songId] ?: run {
                val body = JSONObject().apply {
                    put("id", songId)
                    if (ip.isNotEmpty()) put("ip", ip)
                }
                val infoRes = postJson("/api/getSongInfo", body) ?: return Result.failure(Exception("网络异常，请检查网络后重试"))
                if (infoRes.code !in 200..299) return Result.failure(Exception(httpFailureText("获取歌曲详情", infoRes)))

                val json = infoRes.json ?: return Result.failure(Exception("歌曲详情返回格式异常，请重试"))
                if (json.optInt("code") != 200) {
                    val friendly = friendlyServerMessage(json.optString("message"))
                    return Result.failure(Exception(friendly ?: "获取歌曲详情失败(服务端返回 ${json.optInt("code")})"))
                }
                val data = json.optJSONObject("data") ?: return Result.failure(Exception("歌曲详情数据为空"))
                infoCache[songId] = data
                data
            }

            // The defaults apply only when a key is absent from the cached info object.
            val name       = info.optString("name",    "未知歌名")
            val artist     = info.optString("singer",  "未知歌手")
            val album      = info.optString("album",   "未知专辑")
            val coverUrl   = info.optString("picimg",  "")
            val duration   = info.optString("duration","--:--")

            // 按音质 standard → exhigh 依次尝试获取直链
            val audioUrl: String? = if (urlCache.containsKey(songId)) {
                urlCache[songId]
            } else {
                var realUrl: String? = null
                var lastFail: String? = null
                // Tries "standard" first, then "exhigh", and stops at the first reply whose
                // data.url starts with "http".
                for (level in listOf("standard", "exhigh")) {
                    val body = JSONObject().apply {
                        put("id", songId)
                        put("level", level)
                        if (ip.isNotEmpty()) put("ip", ip)
                    }
                    val urlRes = postJson("/api/getSongUrl", body)
                    if (urlRes == null) {
                        lastFail = "网络异常，请检查网络后重试"
                        continue
                    }
                    if (urlRes.code !in 200..299) {
                        lastFail = httpFailureText("获取音频直链", urlRes)
                        // After a 429 or 5xx, the higher quality level is not tried, because the
                        // same failure is expected.
                        if (urlRes.code == 429 || urlRes.code in 500..599) break
                        continue
                    }
                    // A non-JSON body skips to the next level without changing lastFail.
                    val urlJson = urlRes.json ?: continue
                    if (urlJson.optInt("code") == 200) {
                        val u = urlJson.optJSONObject("data")?.optString("url")
                        if (!u.isNullOrBlank() && u.startsWith("http")) {
                            realUrl = u
                            break
                        }
                    } else {
                        // A message that is filtered out keeps the earlier level's failure.
                        lastFail = friendlyServerMessage(urlJson.optString("message")) ?: lastFail
                    }
                }
                if (realUrl != null) {
                    urlCache[songId] = realUrl
                    realUrl
                } else {
                    // When a failure message exists, nothing is cached, so the next call queries
                    // again. Only a silent miss caches null and yields success with audioUrl null.
                    if (lastFail != null) return Result.failure(Exception(lastFail))
                    urlCache[songId] = null
                    null
                }
            }

            Result.success(NetEaseSongInfo(songId, name, artist, album, coverUrl, duration, audioUrl))
        } catch (e: Exception) {
            // Any unexpected exception, such as a JSON type error, is returned as a failure
            // instead of being thrown.
            Result.failure(e)
        }
    }

    // ── Bitmap 下载封面图 ────
    // picimg 遇到 3xx 时手动跟随 Location 再请求到最终二进制
    fun loadCoverBitmap(urlStr: String): Bitmap? {
        // A blank URL returns null without making any request.
        if (urlStr.isBlank()) return null
        var current = urlStr
        var redirects = 0
        // HttpURLConnection follows only same-protocol redirects by itself. This loop handles the
        // rest, such as http to https, up to 4 hops before giving up with null.
        while (redirects < 4) {
            try {
                val conn = (URL(current).openConnection() as HttpURLConnection)
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                conn.connect()
                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (loc.isNullOrBlank()) return null
                    current = loc
                    redirects++
                    continue
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect()
                    return null
                }
                val ins = conn.inputStream
                // decodeStream returns null if the bytes are not a decodable image, and that null
                // is passed to the caller.
                val bmp = BitmapFactory.decodeStream(ins)
                ins.close()
                conn.disconnect()
                return bmp
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    // ── 下载音频直链到内存 ByteArray ───
    fun downloadAudioBytes(audioUrl: String): ByteArray? {
        // Same redirect handling as loadCoverBitmap, but with 5 hops and longer timeouts. Every
        // failure returns null.
        var current = audioUrl
        var redirects = 0
        while (redirects < 5) {
            try {
                val url = URL(current)
                val conn = (url.openConnection() as HttpURLConnection)
                conn.connectTimeout = 15000
                conn.readTimeout = 40000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                conn.connect()

                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (loc.isNullOrBlank()) return null
                    current = loc
                    redirects++
                    continue
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect()
                    return null
                }

                val ins: InputStream = conn.inputStream
                // The whole response body is read into memory with no size limit.
                // A failed read still closes the stream and the connection.
                return try { ins.readBytes() } finally { runCatching { ins.close() }; conn.disconnect() }
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    /**
     * raw keeps the response text even when json is null because the body did not parse.
     */
    private class HttpResult(val code: Int, val json: JSONObject?, val raw: String)
}
