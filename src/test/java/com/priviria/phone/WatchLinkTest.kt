package com.priviria.phone

import android.os.Looper
import com.xiaomi.xms.wearable.FakeWatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchLinkTest {
    companion object {   // the hub fetches its saying
        @BeforeClass @JvmStatic fun up() = StandInProxy.up()
        @AfterClass @JvmStatic fun down() = StandInProxy.down()
    }

    @Before fun setUp() {
        FakeWatch.reset()
        WearComms.init(RuntimeEnvironment.getApplication())
    }

    @Test fun hubShowsConnectedAndSendsModes() {
        val statuses = mutableListOf<String>()
        WearComms.onStatus = { statuses += it }
        WearComms.refresh()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(WearComms.isConnected())
        assertTrue(statuses.toString(), statuses.any { it.startsWith("已连接手表") })
        val sent = FakeWatch.receivedTexts().map { JSONObject(it).optString("t") }
        assertTrue(sent.toString(), "trans_cfg" in sent && "answerbook_cfg" in sent)
    }

    @Test fun watchProgressReachesMusicLink() {
        WearComms.refresh()
        shadowOf(Looper.getMainLooper()).idle()
        var got: JSONObject? = null
        WearComms.onWatchProg = { got = it }
        FakeWatch.deliver("""{"t":"mp3_prog","name":"a.mp3","bytes":2048,"note":"saved"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2048L, got!!.optLong("bytes"))
    }

    @Test fun screensOpen() {
        for (c in listOf(HubActivity::class.java, HeartRateActivity::class.java, EditActivity::class.java,
                ScreenShareActivity::class.java, com.priviria.phone.music.MusicActivity::class.java,
                com.priviria.phone.music.LibraryActivity::class.java)) {
            Robolectric.buildActivity(c).setup().get()
        }
    }
}
