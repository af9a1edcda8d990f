package com.priviria.phone

import com.priviria.phone.music.MultiSiteParser
import com.priviria.phone.music.MusicSource
import com.priviria.phone.music.Mp3Compressor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric has no real decoder: MediaExtractor gets 3 s of 16-bit 440 Hz PCM at [rate] for [file], and a pass-through codec. */
internal fun addToneTrack(file: File, rate: Int) {
    val pcm = ByteBuffer.allocate(rate * 3 * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until rate * 3) pcm.putShort((8000 * sin(i * 2 * PI * 440 / rate)).toInt().toShort())
    val fmt = MediaFormat.createAudioFormat("audio/mpeg", rate, 1).apply { setLong(MediaFormat.KEY_DURATION, 3_000_000L) }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath), fmt, pcm.array())
    ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
}

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandInProxy.up()
        @AfterClass @JvmStatic fun down() = StandInProxy.down()
    }

    private fun source(label: String) = MusicSource.sources.first { it.label == label }

    @Test fun kugouNameQueryResolvesToSong() {
        val r = MusicSource.parse("Sine Morning", source("酷狗"))!!
        val song = MultiSiteParser.resolve(r).getOrThrow()
        assertEquals("Sine Morning" to "Test Band", song.name to song.singer)
        assertTrue(song.audioUrl!!.endsWith(".mp3"))
        assertEquals("Blue Square", MultiSiteParser.resolve(MusicSource.parse("https://m.kugou.com/share/song.html?hash=c3d4e5f60718293a4b5c6d7e8f90a1b2")!!).getOrThrow().name)
    }

    @Test fun yitingShareLinkResolvesById() {
        val r = MusicSource.parse("http://www.1ting.com/player/b6/player_700002.html")!!
        assertEquals(MusicSource.Kind.URL, r.kind)
        val song = MultiSiteParser.resolve(r).getOrThrow()
        assertEquals("晴天练习曲", song.name)
        assertEquals("示例歌手", MultiSiteParser.resolve(MusicSource.parse("夜航", source("一听"))!!).getOrThrow().singer)
    }

    /** 酷我 and ＱＱ search names but hand back no audio. */
    @Test fun searchOnlySourcesFindIdsButDoNotFetch() {
        assertEquals("800003", MultiSiteParser.search(source("酷我"), "Blue Square").getOrThrow().first().id)
        assertEquals("004DeFgHi3jKlM", MultiSiteParser.search(source("ＱＱ"), "夜航").getOrThrow().first().id)
        assertTrue(MultiSiteParser.resolve(MusicSource.parse("https://y.qq.com/n/song/004DeFgHi3jKlM.html")!!).isFailure)
    }

    @Test fun unmatchedQueryFails() {
        assertTrue(MultiSiteParser.resolve(MusicSource.parse("zzqqxx nothing", source("酷狗"))!!).isFailure)
    }

    private fun compressTone(rate: Int): Mp3Compressor.Info {
        val src = File.createTempFile("src", ".mp3").also { addToneTrack(it, rate) }
        return Mp3Compressor.compress(src, File.createTempFile("min", ".mp3"))
    }

    /** 3 s at 64 kbps is about 24 KB, whatever the source's rate (96 kHz too). */
    @Test fun compressesToMonoMp3WithinTarget() {
        for (rate in listOf(44100, 96000)) {
            val info = compressTone(rate)
            assertEquals(64, info.kbps)
            assertTrue("$rate: ${info.bytes}", info.bytes == info.out.length() && info.bytes in 20_000L..30_000L && !info.overTarget)
        }
        assertEquals(16, Mp3Compressor.chooseKbps(600.0))
        assertEquals(24, Mp3Compressor.chooseKbps(300.0))
    }
}
