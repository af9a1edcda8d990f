/*
 * Resolves songs from several music sites into playable SiteSong records and runs keyword
 * searches, all through plain HTTP GETs sent with a fixed Referer and User-Agent. The public entry
 * points resolve and search each pick a branch by the source label and wrap the work in
 * runCatching, so any error(...) raised in a helper comes back as a failed Result carrying its
 * message. When resolve has no id, it searches by the query and uses the first hit. The object
 * holds no mutable state, so calls are independent.
 */
package com.priviria.phone.music

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 多站点解析：明文 JSON/JSONP/页面接口。
 *  - 酷狗 kugou:   mobilecdn 搜索 + 取直链 url
 *  - 一听  yiting: so.1ting.com JSONP 搜索 + player 页解析，拼 h5.1ting.com/file
 *  - 搜索 search: 酷狗 / 一听 / 酷我 / ＱＱ 关键词搜索
 * 失败时抛出明确原因。
 */
object MultiSiteParser {

    /**
     * One resolved track; album, picUrl and durationSec are left empty or zero by the paths that
     * cannot read them.
     */
    data class SiteSong(
        val source: MusicSource.Source,
        val id: String,
        val name: String,
        val singer: String,
        val album: String,
        val picUrl: String?,
        val durationSec: Int,
        val audioUrl: String?,        // 直链
    ) {
        /**
         * Minutes and zero-padded seconds, e.g. 125 gives "2:05"; paths that set 0 show "0:00".
         */
        val duration: String get() = "%d:%02d".format(durationSec / 60, durationSec % 60)
    }

    data class SearchHit(val id: String, val name: String, val singer: String)

    // —— 通用工具 ——
    private fun httpGet(url: String, referer: String?, userAgent: String): String {
        /**
         * Shared by every site call; any thrown exception propagates up to the enclosing
         * runCatching.
         */
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = 15000
        c.readTimeout = 20000
        c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", userAgent)
        if (referer != null) c.setRequestProperty("Referer", referer)
        try {
            val code = c.responseCode
            // A non-2xx reply that has a body is returned like a success, so the caller's JSON or
            // regex step is what fails; only a missing error body throws "HTTP <code>".
            val stream = if (code in 200..299) c.inputStream else (c.errorStream ?: throw IOException("HTTP $code"))
            // The finally block disconnects after the body is read, and also when reading throws.
            return stream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /** 剥 JSONP `fn({...});` 外壳，取出内里 JSON；本身是 JSON 则原样返回 */
    private fun stripJsonp(raw: String): String {
        val s = raw.trim()
        // The wrapper must start with a letter or underscore, then word characters or dots, e.g.
        // cb.x({"a":1}); yields {"a":1}. Greedy .* runs to the last ")", and DOT_MATCHES_ALL lets
        // the JSON span lines.
        val m = Regex("^\\s*[A-Za-z_][\\w.]*\\s*\\((.*)\\)\\s*;?\\s*$", RegexOption.DOT_MATCHES_ALL).find(s)
        return m?.groupValues?.get(1) ?: s
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** 统一入口：按 resolved.source.label 分派 */
    fun resolve(resolved: MusicSource.Resolved): Result<SiteSong> = runCatching {
        // For 酷狗 the id is taken as the song hash; without one, the first search hit's id is used
        // instead.
        when (resolved.source.label) {
            "酷狗" -> kugou(resolved.id ?: searchFirstIdOrFail(resolved).id)
            "一听" -> yitingFromSearchOrFail(resolved)
            "网易" -> error("网易走原链路")
            else -> error("${resolved.source.label}：ID 已识别，但取音频还没支持")
        }
    }

    // 各站关键词搜索，每站取前 10 条。
    fun search(source: MusicSource.Source, keyword: String): Result<List<SearchHit>> = runCatching {
        // Unlisted labels fail rather than returning an empty list.
        when (source.label) {
            "酷我" -> kuwoSearch(keyword)
            "ＱＱ" -> qqSearch(keyword)
            "酷狗" -> kugouSearch(keyword)
            "一听" -> yitingSearch(keyword).map { SearchHit(it.id, it.name, it.singer) }
            else -> error("${source.label}：搜索接口未实测通过，请直接粘链接或 ID")
        }
    }

    /**
     * first throws if no source has this label; inside resolve that becomes a failed Result.
     */
    private fun musicSourceOf(label: String): MusicSource.Source =
        MusicSource.sources.first { it.label == label }

    // 还原常见 HTML 实体，并去掉 <em> 高亮标签
    private fun decodeEntities(s: String) = s
        .replace("&nbsp;", " ").replace("&amp;", "&")
        .replace("&quot;", "\"").replace("&#39;", "'")
        .replace("<em>", "").replace("</em>", "")

    data class YitingHit(val id: String, val name: String, val singer: String, val filepath: String)

    private const val UA_IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1"
    private const val UA_DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)"

    private fun searchFirstIdOrFail(resolved: MusicSource.Resolved): SearchHit {
        // search already returns a Result, so its failure is rethrown here with the query added to
        // the message.
        val hits = search(resolved.source, resolved.query).getOrElse { error("未能从\"${resolved.query}\"搜到结果：${it.message}") }
        return hits.firstOrNull() ?: error("\"${resolved.query}\"在该站没有搜索结果")
    }

    // —— 酷狗搜索: mobilecdn，取 data.info[] ——
    private fun kugouSearch(keyword: String): List<SearchHit> {
        val url = "http://mobilecdn.kugou.com/api/v3/search/song?keyword=${enc(keyword)}&platform=WebFilter&page=1&pagesize=10"
        val json = httpGet(url, "http://m.kugou.com/", UA_DESKTOP)
        // A missing data or info object yields an empty list, while an item without "hash" makes
        // getString throw and fails the whole search.
        val info = JSONObject(json).optJSONObject("data")?.optJSONArray("info") ?: return emptyList()
        return (0 until info.length()).map { i ->
            val item = info.getJSONObject(i)
            SearchHit(item.getString("hash"), item.optString("songname"), item.optString("singername"))
        }
    }

    // —— 一听搜索: so.1ting.com JSONP（results[] song_id/song_name/singer_name/song_filepath） ——
    private fun yitingSearch(keyword: String): List<YitingHit> {
        val url = "http://so.1ting.com/song/json?q=${enc(keyword)}&p=1&size=10"
        val raw = httpGet(url, "http://h5.1ting.com/", UA_DESKTOP)
        // The body is unwrapped from JSONP before parsing; a reply that is already bare JSON
        // passes through stripJsonp unchanged.
        val results = JSONObject(stripJsonp(raw)).optJSONArray("results") ?: return emptyList()
        return (0 until results.length()).map { i ->
            val item = results.getJSONObject(i)
            YitingHit(
                item.getString("song_id"),
                decodeEntities(item.optString("song_name")),
                decodeEntities(item.optString("singer_name")),
                item.optString("song_filepath"),
            )
        }
    }

    private fun yitingFirstHitOrFail(resolved: MusicSource.Resolved): YitingHit =
        yitingSearch(resolved.query).firstOrNull() ?: error("\"${resolved.query}\"在一听没有搜索结果")

    private fun yitingFromSearchOrFail(resolved: MusicSource.Resolved): SiteSong {
        val parsedId = resolved.id
        // Without an id, the first search hit supplies name, singer and file path, but no album or
        // cover.
        if (parsedId == null) {
            val first = yitingFirstHitOrFail(resolved)
            return yiting(first.id, first.name, first.singer, first.filepath)
        }
        // With an id, the fields come from the player page instead of the search API.
        val info = yitingPlayerInfo(parsedId)
        return SiteSong(
            source = musicSourceOf("一听"),
            id = parsedId, name = info.name.ifEmpty { "未知曲目" }, singer = info.singer,
            album = info.album, picUrl = info.cover, durationSec = 0,
            audioUrl = yitingAudioUrl(info.filepath) ?: error("一听：该曲目文件路径无效（可能已下架）"),
        )
    }

    private data class Quintuple(val name: String, val singer: String, val album: String, val cover: String?, val filepath: String)

    private fun yitingPlayerInfo(songId: String): Quintuple {
        // 从 player_<id>.html 内嵌的曲目数组中用正则摘取字段
        val html = httpGet("http://www.1ting.com/player/b6/player_$songId.html", "http://h5.1ting.com/", UA_IPHONE)
        /**
         * Finds the first embedded array opening with "[[" whose first element is all digits,
         * capturing alternating quoted fields.
         */
        val pattern = Regex("\\[\\[\"(\\d+)\",\"([^\"]*)\",\"[^\"]*\",\"([^\"]*)\",\"[^\"]*\",\"([^\"]*)\",\"[^\"]*\",\"([^\"]*)\",\"([^\"]*)\"\\]")
        /**
         * No match means the page layout is not the expected one, so resolution fails.
         */
        val m = pattern.find(html) ?: error("一听：页面结构变化，未找到曲目信息")
        fun unescape(s: String) = s.replace(Regex("\\\\u([0-9a-fA-F]{4})")) { it.groupValues[1].toInt(16).toChar().toString() }
            .replace("\\/", "/")
        val name = unescape(m.groupValues[3])
        val singer = unescape(m.groupValues[2])
        val album = unescape(m.groupValues[5])
        val cover = unescape(m.groupValues[6]).let { if (it.startsWith("//") || it.startsWith("http")) it else null }
            ?.let { if (it.startsWith("//")) "https:$it" else it }
        return Quintuple(name, singer, album, cover, unescape(m.groupValues[4]))
    }

    // —— 一听直链：拼 h5.1ting.com/file，.wma 换成 .mp3 ——
    private fun yitingAudioUrl(filepath: String): String? = when {
        // Null here makes both callers fail with the "invalid file path" error.
        filepath.isEmpty() -> null
        filepath.contains("www.1ting.com") -> null
        else -> "http://h5.1ting.com/file?url=" + filepath.replace(Regex("\\.wma$", RegexOption.IGNORE_CASE), ".mp3")
    }

    private fun yiting(songId: String, name: String, singer: String, filepath: String): SiteSong {
        val audioUrl = yitingAudioUrl(filepath) ?: error("一听：该曲目文件路径无效（可能已下架）")
        return SiteSong(
            source = musicSourceOf("一听"), id = songId, name = name.ifEmpty { "未知曲目" }, singer = singer,
            album = "", picUrl = null, durationSec = 0,
            audioUrl = audioUrl,
        )
    }

    // —— 酷狗: 取直链 url ——
    private fun kugou(hash: String): SiteSong {
        val api = "http://m.kugou.com/app/i/getSongInfo.php?cmd=playInfo&hash=$hash"
        val json = httpGet(api, "http://m.kugou.com/play/info/$hash", UA_IPHONE)
        val o = JSONObject(json)
        val audioUrl = o.optString("url")
        // An empty url field means no playable link; the API's own error text is used when
        // present.
        if (audioUrl.isEmpty()) {
            val err = o.optString("error").ifEmpty { "该曲目无免费试听源" }
            error("酷狗取直链失败：$err")
        }
        val authors = o.optJSONArray("authors")
        val singer = if (authors != null && authors.length() > 0)
            authors.getJSONObject(0).optString("author_name") else ""
        var title = o.optString("song_name")
        // Falls back to the filename, e.g. "Singer - Title" gives "Title"; a name like "A-B" has
        // "-" but no " - ", so substringAfter returns it whole.
        if (title.isEmpty()) { val fn = o.optString("filename"); title = if ("-" in fn) fn.substringAfter(" - ") else fn }
        return SiteSong(
            source = musicSourceOf("酷狗"), id = hash, name = title.ifEmpty { "未知曲目" },
            singer = singer.ifEmpty { o.optString("filename").substringBefore(" - ", "") },
            album = o.optString("album_name"), picUrl = o.optString("imgurl").ifEmpty { null },
            durationSec = o.optInt("duration_ms", 0) / 1000,
            audioUrl = audioUrl,
        )
    }

    private fun kuwoSearch(keyword: String): List<SearchHit> {
        val url = "http://search.kuwo.cn/r.s?all=${enc(keyword)}&ft=music&itemset=web_2013&pn=0&rn=10&rformat=json&encoding=utf8"
        val json = httpGet(url, "http://player.kuwo.cn/webmusic/play", UA_DESKTOP)
        val abslist = JSONObject(json).optJSONArray("abslist") ?: return emptyList()
        return (0 until abslist.length()).map { i ->
            val item = abslist.getJSONObject(i)
            // "MUSIC_12345" becomes "12345"; an id without that prefix is kept as is.
            val rid = item.optString("MUSICRID").removePrefix("MUSIC_")
            // NAME falls back to MUSICNAME when empty; entities and <em> tags are removed from
            // both fields.
            SearchHit(rid, decodeEntities(item.optString("NAME").ifEmpty { item.optString("MUSICNAME") }),
                decodeEntities(item.optString("ARTIST")))
        }
    }

    private fun qqSearch(keyword: String): List<SearchHit> {
        val url = "http://c.y.qq.com/soso/fcgi-bin/search_for_qq_cp?w=${enc(keyword)}&p=1&n=10&format=json"
        val raw = stripJsonp(httpGet(url, "http://m.y.qq.com", UA_IPHONE))
        val root = JSONObject(raw)
        // A missing code reads as -1, so the search fails instead of returning an empty list.
        if (root.optInt("code", -1) != 0) error("QQ 搜索返回 code=${root.optInt("code")}")
        val list = root.optJSONObject("data")?.optJSONObject("song")?.optJSONArray("list") ?: return emptyList()
        return (0 until list.length()).map { i ->
            val item = list.getJSONObject(i)
            val singerList = item.optJSONArray("singer")
            // Only the first listed singer's name is used, or "" when the singer array is absent
            // or empty.
            SearchHit(item.getString("songmid"), item.optString("songname"),
                singerList?.optJSONObject(0)?.optString("name") ?: "")
        }
    }
}
