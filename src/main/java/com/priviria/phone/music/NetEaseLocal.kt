/*
 * The phone-side ("本地解析") NetEase resolver: the app talks to the NetEase web API itself over
 * HttpURLConnection, with the user's cookie when one is set, instead of going through the
 * third-party proxy in NetEaseParser. All requests are plain GETs to `base`:
 *   search  /api/search/get?s=KEYWORD&type=1&limit=5&offset=0   reads code, result.songs[0].id
 *   detail  /api/song/detail?id=ID&ids=[ID]                     reads code, songs[0].name,
 *           songs[0].artists[].name, songs[0].album.name, songs[0].album.picUrl, songs[0].duration (ms)
 *   url     /api/song/enhance/player/url?ids=[ID]&br=320000      reads data[0].url (null or blank = none)
 *   audio   /song/media/outer/url?id=ID.mp3                      used when the url step gives none
 */
package com.priviria.phone.music

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object NetEaseLocal {

    /** Every API request goes to this host; a test may point it at a local stand-in server. */
    @Volatile var base = "https://music.163.com"
    @Volatile private var cookie: String? = null

    private const val UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120 Safari/537.36"

    /** null 或空白 = 不带登录态（只能解析免费曲目）。 */
    fun setCookie(cookie: String?) { this.cookie = cookie?.trim()?.ifEmpty { null } }

    /** 链接 / ID / 分享文本 / 歌名 → 歌曲信息与直链。在子线程调用。 */
    fun parse(query: String): Result<NetEaseSongInfo> = runCatching {
        val id = NetEaseParser.parseSongId(query) ?: searchFirstId(NetEaseParser.extractSearchKeyword(query))
        val song = getJson("$base/api/song/detail?id=$id&ids=${enc("[$id]")}")
            .optJSONArray("songs")?.optJSONObject(0) ?: error("未找到歌曲（ID $id）")
        val artists = song.optJSONArray("artists")
        val singer = (0 until (artists?.length() ?: 0))
            .mapNotNull { artists?.optJSONObject(it)?.optString("name")?.ifEmpty { null } }
            .joinToString("/")
        val album = song.optJSONObject("album")
        val ms = song.optLong("duration", 0)
        NetEaseSongInfo(
            id = id,
            name = song.optString("name").ifEmpty { "未知歌名" },
            singer = singer.ifEmpty { "未知歌手" },
            album = album?.optString("name")?.ifEmpty { null } ?: "未知专辑",
            picUrl = album?.optString("picUrl") ?: "",
            duration = if (ms > 0) "%d:%02d".format(ms / 60000, ms / 1000 % 60) else "--:--",
            audioUrl = audioUrl(id),
        )
    }

    private fun searchFirstId(keyword: String): String {
        val json = getJson("$base/api/search/get?s=${enc(keyword)}&type=1&limit=5&offset=0")
        val id = json.optJSONObject("result")?.optJSONArray("songs")?.optJSONObject(0)?.optString("id")
        if (id.isNullOrEmpty()) error("未搜索到《$keyword》，请换关键词或提供歌曲链接")
        return id
    }

    /** 先问播放地址接口（带 Cookie 可取 VIP 曲目），取不到再用外链地址。 */
    private fun audioUrl(id: String): String {
        val u = runCatching {
            getJson("$base/api/song/enhance/player/url?ids=${enc("[$id]")}&br=320000")
                .optJSONArray("data")?.optJSONObject(0)?.let { if (it.isNull("url")) null else it.optString("url") }
        }.getOrNull()
        return if (!u.isNullOrBlank() && u.startsWith("http")) u else "$base/song/media/outer/url?id=$id.mp3"
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun open(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10000
        c.readTimeout = 20000
        c.setRequestProperty("User-Agent", UA)
        c.setRequestProperty("Referer", "$base/")
        // The cookie only goes to the API host, never to the audio CDN.
        cookie?.let { if (url.startsWith(base)) c.setRequestProperty("Cookie", it) }
        return c
    }

    private fun getJson(url: String): JSONObject {
        val c = open(url)
        try {
            val code = c.responseCode
            if (code !in 200..299) error("网易云接口 HTTP $code")
            val json = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            val apiCode = json.optInt("code", 200)
            if (apiCode != 200) error("网易云接口返回 $apiCode" + (json.optString("msg").ifEmpty { null }?.let { "：$it" } ?: ""))
            return json
        } finally { c.disconnect() }
    }

    /**
     * 下载到文件（先写 .part，成功后改名），最多请求 5 次（跟随至多 4 次跳转）。
     * 返回写入的字节数；失败（非 200、网页而非音频、空内容、异常）返回 -1。
     * onProgress(done, total) 在百分比变化时调用，total 未知时为 -1。
     */
    fun downloadToFile(url: String, file: File, onProgress: (done: Long, total: Long) -> Unit): Long {
        val tmp = File(file.path + ".part")
        try {
            var current = url
            for (hop in 0 until 5) {
                val c = open(current)
                c.instanceFollowRedirects = false
                val code = c.responseCode
                if (code in 300..399) {
                    val loc = c.getHeaderField("Location")
                    c.disconnect()
                    if (loc.isNullOrBlank()) return -1
                    current = URL(URL(current), loc).toString()
                    continue
                }
                // A VIP song without a cookie ends on an HTML page instead of audio.
                if (code != 200 || c.contentType?.startsWith("text/html") == true) { c.disconnect(); return -1 }
                val total = c.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                var done = 0L
                var lastPct = -1L
                c.inputStream.use { ins ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = ins.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val pct = if (total > 0) done * 100 / total else -1
                            if (pct != lastPct || total <= 0) { lastPct = pct; onProgress(done, total) }
                        }
                    }
                }
                c.disconnect()
                if (done <= 0) break
                if (file.exists()) file.delete()
                if (!tmp.renameTo(file)) { tmp.copyTo(file, true); tmp.delete() }
                return done
            }
        } catch (e: Exception) {
            // Falls through to the cleanup below.
        }
        tmp.delete()
        return -1
    }
}
