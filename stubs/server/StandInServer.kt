/*
 * Stand-in server written for this project: a tiny HTTP proxy (plain HTTP requests, by absolute URI or
 * Host header, and CONNECT tunnels terminated with the self-signed stubs/server/standin.p12) that answers the
 * music-site, NetEase, hub and translation endpoints the app calls, from the small catalog and word list in stubs/catalog/.
 * It has no Android or org.json dependency, so it also runs on a plain JDK 17.
 */
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

object StandInServer {

    data class Song(
        val key: String, val netease: String, val kugou: String, val yiting: String, val kuwo: String,
        val qq: String, val title: String, val singer: String, val album: String, val seconds: Int,
    )

    private class Req(val method: String, val target: String, val headers: Map<String, String>, val body: String)
    private class Reply(val code: Int, val type: String, val bytes: ByteArray, val extra: Map<String, String> = emptyMap())

    /** Every host whose endpoints are served; anything else (e.g. 127.0.0.1:port) is matched by path alone. */
    private val KNOWN = setOf(
        "mobilecdn.kugou.com", "m.kugou.com", "so.1ting.com", "www.1ting.com", "h5.1ting.com",
        "search.kuwo.cn", "c.y.qq.com", "nextmusic.toubiec.cn", "music.163.com", "uapis.cn", "163cn.tv",
        "api.mymemory.translated.net",
    )
    private val SAYINGS = listOf("慢慢来，比较快。", "Small steps still move you forward.", "今天也要好好听歌。")

    @Volatile private var server: ServerSocket? = null

    /** Project root: -Dstandin.home, else STANDIN_HOME, else the nearest parent of the working dir holding stubs/catalog. */
    private val home: File by lazy {
        (System.getProperty("standin.home") ?: System.getenv("STANDIN_HOME"))?.let { return@lazy File(it) }
        var d: File? = File(System.getProperty("user.dir")).absoluteFile
        while (d != null && !File(d, "stubs/catalog/catalog.tsv").isFile) d = d.parentFile
        d ?: error("stand-in: stubs/catalog/catalog.tsv not found; set -Dstandin.home=<project dir>")
    }

    val songs: List<Song> by lazy {
        File(home, "stubs/catalog/catalog.tsv").readLines(Charsets.UTF_8)
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.split('\t') }.filter { it.size >= 10 }
            .map { Song(it[0], it[1], it[2], it[3], it[4], it[5], it[6], it[7], it[8], it[9].trim().toIntOrNull() ?: 0) }
    }
    /** English to Chinese pairs from stubs/catalog/dict.tsv. */
    private val dict: List<Pair<String, String>> by lazy {
        File(home, "stubs/catalog/dict.tsv").readLines(Charsets.UTF_8)
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.split('\t') }.filter { it.size >= 2 }.map { it[0].trim() to it[1].trim() }
    }
    private val mp3: ByteArray by lazy { File(home, "stubs/catalog/song.mp3").readBytes() }
    private val jpg: ByteArray by lazy { File(home, "stubs/catalog/cover.jpg").readBytes() }

    private val ssl: SSLContext by lazy {
        val pass = "standin".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File(home, "stubs/server/standin.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** Starts listening (port 0 = any free port) and returns the bound port; a running server is stopped first. */
    @Synchronized fun start(port: Int = 0): Int {
        stop()
        songs; ssl  // fail fast on missing files
        val bind = InetAddress.getByName(System.getProperty("standin.bind") ?: "127.0.0.1")
        val ss = ServerSocket(port, 50, bind)
        server = ss
        Thread({
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (e: Exception) { break }
                Thread({ s.use { handle(it) } }, "standin-conn").apply { isDaemon = true }.start()
            }
        }, "standin-accept").apply { isDaemon = true }.start()
        return ss.localPort
    }

    @Synchronized fun stop() {
        server?.let { runCatching { it.close() } }
        server = null
    }

    // ── connection handling ──────────────────────────────────────────────────

    private fun handle(sock: Socket) = runCatching {
        sock.soTimeout = 30000
        val req = readReq(sock.getInputStream()) ?: return@runCatching
        if (req.method == "CONNECT") {
            val host = req.target.substringBefore(':').lowercase()
            sock.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            val tls = ssl.socketFactory.createSocket(sock, null, true) as SSLSocket
            tls.useClientMode = false
            tls.startHandshake()
            val inner = readReq(tls.inputStream) ?: return@runCatching
            serve(inner, "https", host, tls.outputStream)
            tls.close()
        } else {
            val host = if (req.target.startsWith("http")) URI(req.target).rawAuthority else req.headers["host"] ?: ""
            serve(req, "http", host.lowercase(), sock.getOutputStream())
        }
    }

    /** Reads the head byte by byte (so nothing past it is consumed before a TLS handshake), then any body. */
    private fun readReq(ins: InputStream): Req? {
        val head = ByteArrayOutputStream()
        var tail = 0
        while (tail != 0x0d0a0d0a) {
            val b = ins.read()
            if (b < 0) return null
            head.write(b); tail = (tail shl 8) or b
            if (head.size() > 65536) return null
        }
        val lines = head.toString(Charsets.ISO_8859_1).split("\r\n")
        val parts = lines[0].split(' ')
        if (parts.size < 2) return null
        val headers = lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val body = ByteArrayOutputStream()
        headers["content-length"]?.toIntOrNull()?.let { n -> body.write(ins.readNBytes(n)) }
        if (headers["transfer-encoding"]?.contains("chunked", true) == true) {
            while (true) {
                val size = readLine(ins).substringBefore(';').trim().toInt(16)
                if (size == 0) { readLine(ins); break }
                body.write(ins.readNBytes(size)); readLine(ins)
            }
        }
        return Req(parts[0].uppercase(), parts[1], headers, body.toString(Charsets.UTF_8))
    }

    private fun readLine(ins: InputStream): String = buildString {
        while (true) { val b = ins.read(); if (b < 0 || b == '\n'.code) break; if (b != '\r'.code) append(b.toChar()) }
    }

    private fun serve(req: Req, scheme: String, authority: String, out: OutputStream) {
        val uri = URI(if (req.target.startsWith("/")) "$scheme://$authority${req.target}" else req.target)
        val host = authority.substringBefore(':')
        // Links handed out point back at whatever host this request came through (the proxied site, or this server directly).
        val origin = if (scheme == "https") "https://$host" else "http://$authority"
        val reply = runCatching { route(host, uri.rawPath ?: "/", query(uri.rawQuery), req.body, origin) }
            .getOrElse { text(500, "stand-in error: $it") } ?: text(404, "stand-in: no such endpoint")
        val head = StringBuilder("HTTP/1.1 ${reply.code} ${reason(reply.code)}\r\n")
            .append("Content-Type: ${reply.type}\r\nContent-Length: ${reply.bytes.size}\r\nConnection: close\r\n")
        reply.extra.forEach { (k, v) -> head.append("$k: $v\r\n") }
        out.write(head.append("\r\n").toString().toByteArray(Charsets.UTF_8))
        if (req.method != "HEAD") out.write(reply.bytes)
        out.flush()
    }

    private fun reason(code: Int) = when (code) { 200 -> "OK"; 302 -> "Found"; 404 -> "Not Found"; else -> "Error" }

    private fun query(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    // ── routing ──────────────────────────────────────────────────────────────

    private fun route(host: String, path: String, q: Map<String, String>, body: String, origin: String): Reply? {
        val anyHost = host !in KNOWN
        fun at(h: String, p: String) = path == p && (anyHost || host == h)
        val kw = q["keyword"] ?: q["q"] ?: q["all"] ?: q["w"] ?: q["s"] ?: ""
        fun audio(s: Song) = "$origin/standin/audio/${s.key}.mp3"
        fun cover(s: Song) = "$origin/standin/cover/${s.key}.jpg"
        val player = Regex("/player/b6/player_(\\d+)\\.html").matchEntire(path)
        return when {
            path.startsWith("/standin/audio/") -> media(path, "audio/mpeg", mp3)
            path.startsWith("/standin/cover/") -> media(path, "image/jpeg", jpg)

            // 酷狗: search (data.info[]) and playInfo (url, song_name, authors[], album_name, imgurl, duration_ms)
            at("mobilecdn.kugou.com", "/api/v3/search/song") -> json(mapOf("status" to 1, "errcode" to 0,
                "data" to mapOf("total" to search(kw).size, "info" to search(kw).map {
                    mapOf("hash" to it.kugou, "songname" to it.title, "singername" to it.singer,
                        "album_name" to it.album, "duration" to it.seconds) })))
            at("m.kugou.com", "/app/i/getSongInfo.php") -> {
                val s = songs.firstOrNull { it.kugou.equals(q["hash"], true) }
                json(if (s == null) mapOf("status" to 0, "url" to "", "error" to "") else mapOf(
                    "status" to 1, "hash" to s.kugou, "url" to audio(s), "song_name" to s.title,
                    "filename" to "${s.singer} - ${s.title}", "authors" to listOf(mapOf("author_name" to s.singer)),
                    "album_name" to s.album, "imgurl" to cover(s), "duration_ms" to s.seconds * 1000,
                    "fileSize" to mp3.size, "extName" to "mp3"))
            }

            // 一听: search (results[]), player page (embedded [["id",...]] array), audio via /file?url=<filepath>
            at("so.1ting.com", "/song/json") -> json(mapOf("p" to 1, "total" to search(kw).size, "results" to search(kw).map {
                mapOf("song_id" to it.yiting, "song_name" to it.title, "singer_name" to it.singer,
                    "album_name" to it.album, "song_filepath" to "/standin/audio/${it.key}.mp3") }))
            player != null && (anyHost || host == "www.1ting.com") -> songs.firstOrNull { it.yiting == player.groupValues[1] }?.let {
                val row = listOf(it.yiting, it.singer, "", it.title, "", "/standin/audio/${it.key}.mp3", "", it.album, cover(it))
                html("<html><body><script>var playlist = [${js(row)}];</script></body></html>")
            }
            at("h5.1ting.com", "/file") -> Regex("([\\w-]+)\\.(mp3|wma)$").find(q["url"] ?: "")?.let { m ->
                songs.firstOrNull { it.key == m.groupValues[1] }?.let { Reply(200, "audio/mpeg", mp3) } }

            // 酷我 / ＱＱ: search only
            at("search.kuwo.cn", "/r.s") -> json(mapOf("TOTAL" to "${search(kw).size}", "abslist" to search(kw).map {
                mapOf("MUSICRID" to "MUSIC_${it.kuwo}", "NAME" to it.title, "ARTIST" to it.singer,
                    "ALBUM" to it.album, "DURATION" to "${it.seconds}") }))
            at("c.y.qq.com", "/soso/fcgi-bin/search_for_qq_cp") -> json(mapOf("code" to 0, "data" to mapOf("song" to mapOf(
                "totalnum" to search(kw).size, "list" to search(kw).map {
                    mapOf("songmid" to it.qq, "songname" to it.title, "singer" to listOf(mapOf("name" to it.singer)),
                        "albumname" to it.album, "interval" to it.seconds) }))))

            // NetEaseParser: POST JSON to nextmusic.toubiec.cn
            at("nextmusic.toubiec.cn", "/api/ip") -> json(mapOf("code" to 200, "data" to mapOf("ip" to "127.0.0.1")))
            at("nextmusic.toubiec.cn", "/api/search") -> json(mapOf("code" to 200, "data" to search(field(body, "keyword")).map {
                mapOf("id" to it.netease.toLong(), "name" to it.title, "singer" to it.singer, "album" to it.album) }))
            at("nextmusic.toubiec.cn", "/api/getSongInfo") -> json(byNetease(field(body, "id"))?.let {
                mapOf("code" to 200, "data" to mapOf("id" to it.netease, "name" to it.title, "singer" to it.singer,
                    "album" to it.album, "picimg" to cover(it), "duration" to "%d:%02d".format(it.seconds / 60, it.seconds % 60)))
            } ?: mapOf("code" to 404, "message" to "歌曲不存在"))
            at("nextmusic.toubiec.cn", "/api/getSongUrl") -> json(byNetease(field(body, "id"))?.let {
                mapOf("code" to 200, "data" to mapOf("id" to it.netease, "url" to audio(it), "level" to (field(body, "level").ifEmpty { "standard" })))
            } ?: mapOf("code" to 404, "message" to "歌曲不存在"))

            // NetEaseLocal: GET music.163.com web API
            at("music.163.com", "/api/search/get") -> search(kw).let { hits ->
                json(mapOf("code" to 200, "result" to if (hits.isEmpty()) mapOf("songCount" to 0) else mapOf("songCount" to hits.size,
                    "songs" to hits.map { mapOf("id" to it.netease.toLong(), "name" to it.title, "artists" to listOf(mapOf("name" to it.singer)),
                        "album" to mapOf("name" to it.album), "duration" to it.seconds * 1000) })))
            }
            at("music.163.com", "/api/song/detail") -> json(mapOf("code" to 200, "songs" to listOfNotNull(byNetease(q["ids"] ?: q["id"])?.let {
                mapOf("id" to it.netease.toLong(), "name" to it.title, "artists" to listOf(mapOf("name" to it.singer)),
                    "album" to mapOf("name" to it.album, "picUrl" to cover(it)), "duration" to it.seconds * 1000) })))
            at("music.163.com", "/api/song/enhance/player/url") -> (q["ids"] ?: "").trim('[', ']').let { id ->
                val s = byNetease(id)
                json(mapOf("code" to 200, "data" to listOf(mapOf("id" to (id.toLongOrNull() ?: 0), "url" to s?.let { audio(it) },
                    "br" to 320000, "size" to (if (s == null) 0 else mp3.size), "code" to (if (s == null) 404 else 200)))))
            }
            at("music.163.com", "/song/media/outer/url") -> byNetease(q["id"]?.removeSuffix(".mp3"))?.let { Reply(200, "audio/mpeg", mp3) }
            host == "163cn.tv" -> songs.firstOrNull { "/${it.key}" == path }?.let {
                Reply(302, "text/plain", ByteArray(0), mapOf("Location" to "https://music.163.com/song?id=${it.netease}")) }

            // HubActivity 一言
            at("uapis.cn", "/api/v1/saying") -> json(mapOf("text" to SAYINGS[(System.currentTimeMillis() / 1000 % SAYINGS.size).toInt()]))

            // WearComms 云端翻译: responseData.translatedText, empty (with responseStatus 404) for a word not in the list
            at("api.mymemory.translated.net", "/get") -> translate(q["q"] ?: "", q["langpair"] ?: "").let { t ->
                json(mapOf("responseData" to mapOf("translatedText" to (t ?: ""), "match" to if (t == null) 0 else 1),
                    "responseStatus" to if (t == null) 404 else 200))
            }
            else -> null
        }
    }

    /** Any query word (or the whole query) found in title/singer, or title/singer found in the query; case-insensitive. */
    fun search(query: String): List<Song> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        val words = q.split(Regex("\\s+")).filter { it.isNotEmpty() } + q
        return songs.filter { s ->
            val t = s.title.lowercase(); val a = s.singer.lowercase()
            words.any { t.contains(it) || a.contains(it) } || q.contains(t) || q.contains(a)
        }.take(10)
    }

    /** The word list looked up in the direction of [langpair] ("en|zh-CN" or "zh-CN|en"); English case-insensitive; null when unknown. */
    private fun translate(text: String, langpair: String): String? {
        val w = text.trim()
        return if (langpair.substringBefore('|').startsWith("zh", true)) dict.firstOrNull { it.second == w }?.first
        else dict.firstOrNull { it.first.equals(w, true) }?.second
    }

    private fun byNetease(id: String?): Song? = id?.trim('[', ']', ' ')?.split(',')?.firstOrNull()?.trim()
        ?.let { i -> songs.firstOrNull { it.netease == i } }

    private fun media(path: String, type: String, bytes: ByteArray): Reply? {
        val key = path.substringAfterLast('/').substringBeforeLast('.')
        return if (songs.any { it.key == key }) Reply(200, type, bytes) else null
    }

    /** A string or number field from a flat JSON request body, e.g. {"id":"1000001"} or {"id":1000001}. */
    private fun field(body: String, name: String): String {
        val m = Regex("\"${Regex.escape(name)}\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[\\d.]+))").find(body) ?: return ""
        if (m.groupValues[2].isNotEmpty()) return m.groupValues[2]
        return Regex("\\\\(u[0-9a-fA-F]{4}|.)").replace(m.groupValues[1]) {
            val e = it.groupValues[1]
            when (e[0]) { 'u' -> e.substring(1).toInt(16).toChar().toString(); 'n' -> "\n"; 't' -> "\t"; 'r' -> "\r"; else -> e }
        }
    }

    private fun json(v: Any?) = Reply(200, "application/json; charset=utf-8", js(v).toByteArray(Charsets.UTF_8))
    private fun html(s: String) = Reply(200, "text/html; charset=utf-8", s.toByteArray(Charsets.UTF_8))
    private fun text(code: Int, s: String) = Reply(code, "text/plain; charset=utf-8", s.toByteArray(Charsets.UTF_8))

    /** Minimal JSON writer for String, Number, Boolean, null, Map and List. */
    fun js(v: Any?): String = when (v) {
        null -> "null"
        is Number, is Boolean -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { js(it.key.toString()) + ":" + js(it.value) }
        is List<*> -> v.joinToString(",", "[", "]") { js(it) }
        else -> buildString {
            append('"')
            for (c in v.toString()) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}

/** Runs the stand-in server on the port from the first argument, else STANDIN_PORT, else 18080, and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("STANDIN_PORT")?.toIntOrNull() ?: 18080
    val bound = StandInServer.start(port)
    println("stand-in server listening on 127.0.0.1:$bound (${StandInServer.songs.size} songs)")
    Thread.currentThread().join()
}
