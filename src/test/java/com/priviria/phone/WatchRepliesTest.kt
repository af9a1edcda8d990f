package com.priviria.phone

import android.content.Context
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import com.xiaomi.xms.wearable.FakeWatch
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Watch requests delivered to the listener WearComms registers; cloud translation via the stand-in (JDK TLS). */
@RunWith(RobolectricTestRunner::class)
class WatchRepliesTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandInProxy.up()
        @AfterClass @JvmStatic fun down() = StandInProxy.down()
        private const val PREVIEW = "UFJFVklFVw=="
    }

    private val app = RuntimeEnvironment.getApplication()
    private val status = CopyOnWriteArrayList<String>()
    private fun prefs(name: String = "priviria") = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Before fun setUp() {
        listOf("priviria", "items_state").forEach { prefs(it).edit().clear().commit() }
        FakeWatch.reset(); WearComms.curNode = null; WearComms.init(app)
        ScreenControlService.instance = null
        WearComms.cloudTranslateUrl = WearComms.CLOUD_TRANSLATE_URL
        WearComms.previewProvider = { PREVIEW }
        WearComms.onStatus = { status += it }
        WearComms.refresh(); idle()
        FakeWatch.clearReceived(); status.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun sent(t: String) = FakeWatch.receivedTexts().map(::JSONObject).filter { it.optString("t") == t }
    private fun types() = FakeWatch.receivedTexts().map { JSONObject(it).optString("t") }
    private fun deliver(msg: String) { FakeWatch.clearReceived(); assertTrue(FakeWatch.deliver(msg)); idle() }

    /** Polls (replies may come from worker threads) until [cond] holds. */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond()) { check(System.currentTimeMillis() < end) { "no $what in ${FakeWatch.receivedTexts()} / $status" }; Thread.sleep(20); idle() }
    }
    private fun waitFor(t: String): JSONObject { until(t) { sent(t).isNotEmpty() }; return sent(t).first() }
    private fun ask(msg: String, t: String): JSONObject { deliver(msg); return waitFor(t) }

    // ---- translation and answer book ----

    private fun translate(mode: String, text: String): Pair<String, String> {
        WearComms.setTranslateMode(mode)
        val r = ask("""{"t":"translate","id":3,"text":"$text"}""", "translate_result")
        assertEquals(3 to text.trim(), r.optInt("id") to r.optString("text"))
        return r.optString("result") to r.optString("src")
    }

    @Test fun translateAnsweredFromLocalDict() {
        assertEquals("你好" to "local", translate("local", "Hello"))
    }

    @Test fun translateAnsweredFromCloudStandIn() {
        assertEquals("你好" to "cloud", translate("cloud", "hello"))          // cloud first, though local knows it
    }

    @Test fun translateFallbacksAndMisses() {
        assertEquals("明天" to "local", translate("cloud", "tomorrow"))       // cloud miss: local dict
        assertEquals("自行车" to "cloud", translate("watch", "bicycle"))      // local miss: cloud
        assertEquals("sunflower" to "cloud", translate("local", "向日葵"))    // Chinese asks zh-CN|en
        assertEquals("" to "none", translate("cloud", "xyzzy"))
        assertFalse(sent("translate_result").single().optBoolean("ok"))
        assertEquals("" to "none", translate("local", " "))
        WearComms.cloudTranslateUrl = ""                                      // no network: local dict only
        assertEquals(listOf("" to "none", "明天" to "local"), listOf(translate("local", "bicycle"), translate("cloud", "tomorrow")))
    }

    @Test fun answerBookAnsweredOnPhone() {
        WearComms.setAnswerBookMode("phone")
        val r = ask("""{"t":"answerbook","id":9,"q":"Go out today?"}""", "answerbook_result")
        assertEquals(listOf(9, "Go out today?", "phone"), listOf(r.optInt("id"), r.optString("q"), r.optString("src")))
        assertTrue(r.optString("answer").isNotBlank())
    }

    // ---- camera and Ninebot through the accessibility service ----

    private fun a11y(root: AccessibilityNodeInfo?) = Robolectric.buildService(ScreenControlService::class.java).create().get()
        .also { ScreenControlService.instance = it; shadowOf(it).setRootInActiveWindow(root) }

    /** A window root (sealed, as the system hands it out) holding one clickable button described as [label]. */
    private fun screenWith(label: String, button: AccessibilityNodeInfo = AccessibilityNodeInfo.obtain()) =
        AccessibilityNodeInfo.obtain().also {
            button.contentDescription = label; button.isClickable = true
            shadowOf(it).addChild(button); it.setSealed(true)
        }

    @Test fun shutterPressedPreviewSentAndResentOnNak() {
        prefs().edit().putString("camera_shutter_mode", "button").commit()
        deliver("""{"t":"cam_nak"}""")                                       // nothing taken yet
        assertEquals("相机照片重传失败" to emptyList<String>(), status.last() to FakeWatch.receivedTexts())
        val button = AccessibilityNodeInfo.obtain()
        a11y(screenWith("快门", button))
        val r = ask("""{"t":"cam_shutter"}""", "cam_result")
        assertEquals(listOf(true, "button", listOf(AccessibilityNodeInfo.ACTION_CLICK)),
            listOf(r.optBoolean("ok"), r.optString("mode"), shadowOf(button).performedActions))
        assertEquals(PREVIEW, waitFor("cam_preview").optString("data"))    // after the wait for the photo
        until("preview status") { "相机预览已回传手表" in status }
        deliver("""{"t":"cam_nak"}""")
        assertEquals(PREVIEW to "相机照片重传完成", sent("cam_preview").single().optString("data") to status.last())
    }

    @Test fun shutterFollowsModeAndNeedsAccessibility() {
        val off = ask("""{"t":"cam_shutter"}""", "cam_result")
        assertEquals(false to "手机未开启无障碍服务", off.optBoolean("ok") to off.optString("msg"))
        val svc = shadowOf(a11y(screenWith("快门")))
        fun shutter(mode: String): JSONObject? {
            prefs().edit().putString("camera_shutter_mode", mode).commit()
            deliver("""{"t":"cam_shutter"}"""); return sent("cam_result").singleOrNull()
        }
        assertNull(shutter("key"))                                          // taps, button or not; reply on the outcome
        svc.gesturesDispatched.single().let { it.callback().onCancelled(it.description()) }
        assertEquals(listOf(false, "key"), sent("cam_result").single().let { listOf(it.optBoolean("ok"), it.optString("mode")) })
        svc.setRootInActiveWindow(null)
        assertFalse(shutter("button")!!.optBoolean("ok"))                   // no button: no tap either
        assertEquals(1, svc.gesturesDispatched.size)
        assertNull(shutter("auto"))                                         // no button: taps instead
        assertEquals(2, svc.gesturesDispatched.size)
        assertEquals(listOf("快门失败（key）", "快门失败（button）"), status.filter { it.startsWith("快门") })
    }

    private fun ninebot(cmd: String) = ask("""{"t":"ninebot","cmd":"$cmd"}""", "ninebot_result").optString("msg")

    @Test fun ninebotCommandClicksButtonWhenEnabled() {
        prefs("items_state").edit().putBoolean("ninebot_control", true).commit()
        a11y(screenWith("解锁"))
        assertEquals("已点击：解锁" to "已点击：解锁", ninebot("unlock") to status.last())
    }

    @Test fun ninebotRefusedWhenOffOrNothingToClick() {
        a11y(screenWith("解锁"))
        assertTrue(ninebot("unlock").startsWith("九号控制未开启"))
        prefs("items_state").edit().putBoolean("ninebot_control", true).commit()
        assertEquals("未找到按钮：锁车", ninebot("lock"))
        a11y(null)
        assertTrue(ninebot("unlock").startsWith("未取到屏幕内容"))
        ScreenControlService.instance = null
        assertEquals("九号控制失败：手机未开启屏幕控制无障碍服务", ninebot("unlock"))
    }

    // ---- notes and images ----

    private fun storedNote(): LocalStore.Item {
        val store = LocalStore(app)
        store.renameItem("note", store.addItem("note", "__default__", "Plan", "milk").id, "Plan B")
        return store.getItems("note").single()
    }

    @Test fun watchSyncRequestGetsCategoriesItemsAndDone() {
        storedNote()
        deliver("""{"t":"sync_req"}""")
        assertEquals(listOf("cats", "item", "cats", "sync_done"), types())
        assertEquals("Plan B" to "未分类", sent("item").single().let { it.optString("name") to it.optString("category") })
        assertEquals(listOf("PriviRia" to "已同步 1 条笔记到手表"), FakeWatch.notifications)
        assertEquals("已向手表回传全部数据", status.last())
    }

    @Test fun phoneAsksSyncPushesItemAndDeletesOnWatch() {
        val item = storedNote()
        val results = mutableListOf<Boolean>()
        WearComms.requestSync { results += it }
        WearComms.sendItemToWatch(item) { results += it }
        WearComms.deleteOnWatch("note", listOf(item.hash), listOf(item.name)) { results += it }
        assertEquals(listOf(true, true, true), results)
        assertEquals(listOf("sync_ask", "item", "delete"), types())
        val push = sent("item").single()
        assertEquals(listOf(item.hash, item.prevHashes), listOf(push.optString("hash"), push.getJSONArray("prev").let { a -> List(a.length()) { a.getString(it) } }))
        assertTrue(LocalStore(app).getItems("note").single().prevHashes.isEmpty())   // the watch has the old hash now
        val del = sent("delete").single()
        assertEquals(listOf(item.hash, item.name), listOf(del.getJSONArray("hashes").getString(0), del.getJSONArray("names").getString(0)))
        assertEquals(listOf("已向手表请求同步", "已发送笔记：Plan B"), status.toList())
    }

    @Test fun failedSendIsReported() {
        val item = storedNote()
        FakeWatch.failSends = true
        var result: Boolean? = null
        WearComms.sendItemToWatch(item) { result = it }
        assertEquals(false to "发送失败：笔记：Plan B", result to status.last())
        assertEquals(item.prevHashes, LocalStore(app).getItems("note").single().prevHashes)   // kept for the next try
    }

    @Test fun syncFailuresAndUnlinkedWatch() {
        val item = storedNote()
        FakeWatch.failSends = true
        deliver("""{"t":"sync_req"}""")
        assertEquals("回传完成（部分消息失败）" to emptyList<Any>(), status.last() to FakeWatch.notifications)
        var asked: Boolean? = null
        WearComms.requestSync { asked = it }
        assertEquals(false to "请求同步失败", asked to status.last())
        FakeWatch.failSends = false; WearComms.curNode = null
        WearComms.sendItemToWatch(item) { asked = it }
        assertEquals(false to emptyList<String>(), asked to FakeWatch.receivedTexts())
    }
}
