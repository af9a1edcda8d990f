package com.priviria.phone

import android.os.Environment
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.priviria.phone.music.*
import com.xiaomi.xms.wearable.FakeWatch
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Music screen, library page and chunked sending, through the stand-in server (https: JDK TLS) and watch. */
@RunWith(RobolectricTestRunner::class)
class MusicScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandInProxy.up()
        @AfterClass @JvmStatic fun down() = StandInProxy.down()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val song = File("stubs/catalog/song.mp3")
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** The screens work on their own threads; the main looper is idled until [done] holds. */
    private fun until(what: String, done: () -> Boolean) {
        repeat(400) { idle(); if (done()) return; Thread.sleep(50) }
        fail("timed out waiting for $what")
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString() ?: ""
    private fun sent(t: String) = FakeWatch.receivedTexts().map { JSONObject(it) }.filter { it.optString("t") == t }
    /** The audio the watch received, its chunks joined in index order. */
    private fun sentAudio() = sent("mp3_chunk").sortedBy { it.getInt("i") }.flatMap { Base64.getDecoder().decode(it.getString("c")).toList() }.toByteArray()
    private fun watchConfirmsSaves() { FakeWatch.onReceive = { m ->
        val j = JSONObject(m)
        if (j.optString("t") == "mp3_end") FakeWatch.deliver("""{"t":"mp3_prog","name":"${j.optString("name")}","bytes":1,"note":"saved"}""")
    } }

    @Before fun setUp() {
        FakeWatch.reset()
        WearComms.curNode = null
        WearComms.init(app)
        WearComms.refresh()
        idle()
    }

    @Test fun sourceDetectionRules() {
        fun src(l: String) = MusicSource.sources.first { it.label == l }
        MusicSource.parse("music.163.com/song?id=1000001")!!.let { assertEquals(listOf("网易", "URL", "1000001"), listOf(it.source.label, "${it.kind}", it.id)) }
        assertEquals("abc123", MusicSource.parse("https://y.qq.com/n/songDetail?id=abc123")!!.id)
        MusicSource.parse("123456")!!.let { assertEquals(listOf("网易", "NAME"), listOf(it.source.label, "${it.kind}")) }
        assertEquals(MusicSource.Kind.ID, MusicSource.parse("a1b2c3d4e5f60718293a4b5c6d7e8f90", src("酷狗"))!!.kind)
        assertNull(MusicSource.parse("   "))
        assertEquals(listOf("网易", "酷狗", "一听"), MusicSource.sources.filter(MusicSource::canFetch).map { it.label })
        assertEquals("咪咕：仅能识别 ID，取音频还没支持", MusicSource.statusLine(src("咪咕")))
        assertTrue(MusicSource.statusLine(src("酷我")).endsWith("取直链 ❌ 待接签名"))
    }

    @Test fun neteaseResolvesOnPhoneAndThroughThirdParty() {
        val s = NetEaseLocal.parse("分享示例歌手的单曲《夜航》: https://163cn.tv/s4 (来自@网易云音乐)").getOrThrow()
        assertEquals(listOf("1000004", "夜航", "示例歌手", "试音集"), listOf(s.id, s.name, s.singer, s.album))
        val out = File.createTempFile("song", ".mp3")
        var last = 0L
        assertEquals(song.length(), NetEaseLocal.downloadToFile(s.audioUrl!!, out) { done, _ -> last = done })
        assertArrayEquals(song.readBytes(), out.readBytes())
        assertEquals(song.length(), last)
        assertEquals("Sine Morning", NetEaseLocal.parse("Sine Morning").getOrThrow().name)
        assertTrue(NetEaseLocal.parse("完全没有这首歌 zzz").isFailure)
        assertEquals(-1L, NetEaseLocal.downloadToFile("https://music.163.com/standin/audio/nope.mp3", out) { _, _ -> })
        NetEaseParser.parseSong("https://music.163.com/song?id=1000003").getOrThrow().let {
            assertEquals(listOf("Blue Square", "Demo Singer"), listOf(it.name, it.singer))
            assertTrue(it.audioUrl!!.startsWith("http"))
        }
        assertTrue(NetEaseParser.parseSong("完全没有这首歌 zzz").isFailure)
    }

    private fun musicScreen() = Robolectric.buildActivity(MusicActivity::class.java).setup().get().also { idle() }
    private fun MusicActivity.query(q: String) {
        findViewById<TextInputEditText>(R.id.etCloudQuery).setText(q)
        findViewById<android.view.View>(R.id.btnParseCloud).performClick()
    }
    private fun MusicActivity.progress() = findViewById<TextView>(R.id.tvProgressInfo).text.toString()

    @Test fun musicScreenResolvesDownloadsAndSendsToWatch() {
        watchConfirmsSaves()
        val a = musicScreen()
        a.findViewById<android.view.View>(R.id.btnRefreshDevice).performClick()
        until("connection check") { a.findViewById<TextView>(R.id.tvDeviceDetail).text.contains("已唤起") }
        assertEquals("手环在线 (就绪)", a.findViewById<TextView>(R.id.tvDeviceStatus).text.toString())
        a.query("分享示例歌手的单曲《晴天练习曲》: https://163cn.tv/s2")
        until("download") { a.progress().startsWith("已下载到本地") }
        assertEquals("晴天练习曲", a.findViewById<TextView>(R.id.tvCloudSongName).text.toString())
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "[网易] 示例歌手 - 晴天练习曲.mp3")
        assertArrayEquals(song.readBytes(), file.readBytes())
        assertTrue(File(file.parentFile, "[网易] 示例歌手 - 晴天练习曲.jpg").isFile)
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dlg.findViewById<TextView>(android.R.id.message)!!.text.contains("已加入「已下载歌单」"))
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("transfer") { a.progress().startsWith("传输成功") }
        assertArrayEquals(song.readBytes(), sentAudio())
        assertEquals(1, sent("cover_start").size)

        a.query("完全没有这首歌 zzz")
        until("failure") { toast().startsWith("获取失败") }
        assertTrue(a.findViewById<android.view.View>(R.id.btnParseCloud).isEnabled)
    }

    @Test fun libraryPageListsCompressesUploadsAndDeletes() {
        val host = musicScreen()
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.apply { mkdirs() }
        val a = song.copyTo(File(dir, "a.mp3"), true)
        val b = song.copyTo(File(dir, "b.mp3"), true).also { it.setLastModified(a.lastModified() + 5000) }
        val lib = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        val rv = lib.findViewById<RecyclerView>(R.id.rvSongs)
        fun row(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView
        fun count() = lib.findViewById<TextView>(R.id.tvLibCount).text.toString()
        assertEquals("共 2 首", count())
        assertEquals("b", row(0).findViewById<TextView>(R.id.tvSongName).text.toString())   // newest first
        row(0).performClick(); idle()
        assertEquals(android.view.View.VISIBLE, row(0).findViewById<android.view.View>(R.id.layoutActions).visibility)
        row(0).findViewById<android.view.View>(R.id.btnCompress).performClick()
        assertTrue(toast(), toast().contains("已在 1 MB 以内，无需压缩"))
        row(0).findViewById<android.view.View>(R.id.btnDelete).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
        assertFalse(b.exists())
        assertEquals("共 1 首", count())
        row(0).performClick(); idle()
        row(0).findViewById<android.view.View>(R.id.btnUpload).performClick()
        assertTrue(lib.isFinishing)
        until("upload") { host.progress().startsWith("传输成功") || host.progress().contains("已全部发出") }
        assertEquals("a.mp3", sent("mp3_start").single().getString("name"))
    }

    /** Over 1 MB: upload compresses first (the decoder stand-in reads 3 s of 440 Hz PCM), then sends the copy. */
    @Test fun libraryUploadCompressesLargeSongThenSendsCopy() {
        val host = musicScreen()
        val big = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "big.mp3").apply { writeBytes(ByteArray(1_000_001)) }
        addToneTrack(big, 44100)
        val lib = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        val row = lib.findViewById<RecyclerView>(R.id.rvSongs).findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<android.view.View>(R.id.btnUpload).performClick()
        fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
        fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        until("compression") { ShadowDialog.getLatestDialog()?.isShowing == true && title().startsWith("压缩完成") }
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()   // 直接发送 → 准备上传
        assertEquals("准备上传", title())
        watchConfirmsSaves()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("transfer") { host.progress().startsWith("传输成功") }
        val min = File(big.parentFile, "big.min.mp3")
        assertTrue(min.length() in 20_000L..30_000L)
        assertArrayEquals(min.readBytes(), sentAudio())
        val bad = File(big.parentFile, "bad.mp3").apply { writeBytes(ByteArray(1_000_001)) }   // no audio track: compression fails
        host.libUpload(bad)
        until("failure") { host.progress() == "压缩失败" }
        val toasts = ShadowToast.shownToastCount()
        Thread.sleep(500); idle()
        assertEquals("no second attempt", toasts, ShadowToast.shownToastCount())
    }

    @Test fun chunkedSendingRules() {
        WearMusicComms.init(app)
        watchConfirmsSaves()
        val data = ByteArray(1300) { it.toByte() }
        val progress = mutableListOf<Pair<Int, Int>>()
        var result: Pair<Boolean, String?>? = null
        WearMusicComms.sendMp3("x.mp3", data, null, 3000, { s, t, _ -> progress += s to t }) { ok, e -> result = ok to e }
        var busy: String? = null
        WearMusicComms.sendMp3("y.mp3", data, null, 0, { _, _, _ -> }) { _, e -> busy = e }
        assertEquals("当前有正在进行的传输任务，请稍候", busy)
        until("send") { result != null }
        assertEquals(true to null, result)
        assertEquals(listOf(1 to 3, 2 to 3, 3 to 3), progress)
        assertEquals(listOf(512, 512, 276), sent("mp3_chunk").map { Base64.getDecoder().decode(it.getString("c")).size })
        sent("mp3_start").single().let { assertEquals(listOf(1300, 3, 3000), listOf(it.getInt("size"), it.getInt("chunks"), it.getInt("duration"))) }

        FakeWatch.onReceive = null   // no "saved" report: sent, but not confirmed
        result = null
        WearMusicComms.sendMp3("z.mp3", ByteArray(10), null, 0, { _, _, _ -> }) { ok, e -> result = ok to e }
        until("unconfirmed") { result != null }
        assertTrue(result!!.first); assertTrue(result!!.second!!.startsWith("未收到手环的「已保存」确认"))

        FakeWatch.failSends = true
        result = null
        WearMusicComms.sendMp3("w.mp3", data, null, 0, { _, _, _ -> }) { ok, e -> result = ok to e }
        until("failure") { result != null }
        assertEquals(false to "传输中断: 发送起始头包失败，请检查手环端是否已打开快应用", result)

        WearComms.curNode = null; FakeWatch.paired = false
        WearMusicComms.sendMp3("v.mp3", data, null, 0, { _, _, _ -> }) { ok, e -> result = ok to e }
        assertEquals(false to "手环未连接，请先连接手环", result)
    }

    /** Instrumented, the sender reads the looper's clock, so 20 s of watch silence pass at once. */
    @Test @org.robolectric.annotation.Config(instrumentedPackages = ["com.priviria.phone.music"])
    fun sendingStopsWhenWatchGoesSilent() {
        WearMusicComms.init(app)
        FakeWatch.onReceive = { m -> if (JSONObject(m).optInt("i") == 1) FakeWatch.deliver("""{"t":"mp3_prog","name":"s.mp3","bytes":1024}""") }
        var result: Pair<Boolean, String?>? = null
        WearMusicComms.sendMp3("s.mp3", ByteArray(512 * 120), null, 0, { _, _, _ -> }) { ok, e -> result = ok to e }
        until("report") { WearMusicComms.lastWearBytes == 1024L }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        until("stop") { result != null }
        assertEquals(false, result!!.first)
        assertTrue(result!!.second, result!!.second!!.contains("秒没有回报") && result!!.second!!.contains("第 101/120 片"))
        assertEquals(101, sent("mp3_chunk").size)
    }
}
