package com.priviria.phone

import android.Manifest.permission.*
import android.app.Activity
import android.bluetooth.*
import android.bluetooth.BluetoothProfile.*
import android.bluetooth.le.*
import android.content.Intent
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.xiaomi.xms.wearable.FakeWatch
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

/** Legacy canvas records paths. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StandInProxy.up()
        @AfterClass @JvmStatic fun down() = StandInProxy.down()
        private fun uuid(s: String) = UUID.fromString("0000$s-0000-1000-8000-00805f9b34fb")
    }

    private val app = RuntimeEnvironment.getApplication()
    private fun looper() = shadowOf(Looper.getMainLooper())
    private fun idle() = looper().idle()
    private fun View.tx(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tx(id: Int) = window.decorView.tx(id)
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun started() = shadowOf(app).nextStartedActivity
    private fun startedClass() = started().component!!.className
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Before fun setUp() {
        FakeWatch.reset(); WearComms.init(app); WearComms.curNode = null
        HrFloatService.running = false; ScreenControlService.instance = null
    }

    // ---- heart rate ----
    private val bt get() = BluetoothAdapter.getDefaultAdapter()
    private fun hrPage(): HeartRateActivity {
        shadowOf(bt).setEnabled(true); shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        return Robolectric.buildActivity(HeartRateActivity::class.java).setup().get()
    }
    private fun scan(a: Activity): ScanCallback { a.click(R.id.btnScan); return shadowOf(bt.bluetoothLeScanner).scanCallbacks.single() }
    private fun found(cb: ScanCallback, n: Int, name: String): BluetoothDevice {   // advertises 0x180D
        val dev = ShadowBluetoothDevice.newInstance("AA:00:00:00:00:0$n").also { shadowOf(it).setName(name) }
        cb.onScanResult(1, ScanResult(dev, ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x0D, 0x18)), -50, 0)); idle()
        return dev
    }
    private fun hrChar() = BluetoothGattCharacteristic(uuid("2a37"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        .apply { addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)) }
    @Suppress("DEPRECATION")
    private fun beat(g: BluetoothGatt, chr: BluetoothGattCharacteristic, vararg b: Int) {
        chr.value = ByteArray(b.size) { b[it].toByte() }
        shadowOf(g).gattCallback.onCharacteristicChanged(g, chr); idle()
    }
    private fun lineDrawn(a: Activity) = shadowOf(Canvas().also { a.findViewById<View>(R.id.hrLine).draw(it) }).hasDrawnPath()

    @Test fun bandHeartRateReachesPageLineAndBus() {
        val a = hrPage()
        val dev = found(scan(a), 1, "Band")
        val g = shadowOf(dev).bluetoothGatts.single(); val chr = hrChar()
        shadowOf(g).addDiscoverableService(BluetoothGattService(uuid("180d"), 0).apply { addCharacteristic(chr) })
        shadowOf(g).gattCallback.onConnectionStateChange(g, 0, STATE_CONNECTED); idle()
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g).latestWrittenBytes)
        beat(g, chr, 0x00, 72); val b8 = a.tx(R.id.tvBpm)   // UINT8
        beat(g, chr, 0x01, 0x2C, 0x01)                      // UINT16 little-endian 300
        assertEquals(listOf("72", "300", "实时心率（300 BPM）", "300"),
            listOf(b8, a.tx(R.id.tvBpm), a.tx(R.id.tvStatus), "${HrDataBus.bpm}"))
        assertTrue(lineDrawn(a))
        a.click(R.id.btnStop)
        assertEquals("--" to -1, a.tx(R.id.tvBpm) to HrDataBus.bpm)
        assertTrue(shadowOf(g).isClosed); assertFalse(lineDrawn(a))
    }

    @Test fun heartRateRulesScanPermissionAndLinkFailures() {
        val a = hrPage()
        scan(a)
        looper().idleFor(Duration.ofSeconds(12))
        assertTrue(a.tx(R.id.tvStatus).startsWith("未发现设备") && a.tx(R.id.btnScan) == "重新扫描")
        shadowOf(app).denyPermissions(BLUETOOTH_SCAN)
        a.click(R.id.btnScan)
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode, arrayOf(BLUETOOTH_SCAN), intArrayOf(-1))
        assertEquals("需要蓝牙权限才能扫描心率设备", toast())
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN)
        val cb = scan(a)
        val first = found(cb, 1, "Band")
        val second = found(cb, 2, "Band 2")          // listed, not taken over
        found(cb, 3, " ")                            // nameless: skipped
        assertEquals(2, a.findViewById<ViewGroup>(R.id.deviceList).childCount)
        assertTrue(shadowOf(second).bluetoothGatts.isEmpty())
        val g = shadowOf(first).bluetoothGatts.single(); val chr = hrChar()
        beat(g, chr, 0x01, 80)   // UINT16 flag but one value byte: that byte
        beat(g, chr, 0x00)       // no value byte: dropped
        val byte80 = a.tx(R.id.tvBpm)
        beat(g, chr, 0x16, 65)   // contact bits set, still UINT8
        assertEquals("80" to "65", byte80 to a.tx(R.id.tvBpm))
        val gcb = shadowOf(g).gattCallback
        gcb.onServicesDiscovered(g, 129); idle()
        assertEquals("服务发现失败（129）", a.tx(R.id.tvStatus))
        gcb.onServicesDiscovered(g, 0); idle()
        assertTrue(a.tx(R.id.tvStatus).startsWith("未找到心率服务"))
        gcb.onConnectionStateChange(g, 8, STATE_DISCONNECTED); idle()
        assertTrue(a.tx(R.id.tvStatus).startsWith("连接断开（错误码 8）") && shadowOf(g).isClosed)
        assertEquals(1, shadowOf(found(cb, 5, "Band 3")).bluetoothGatts.size)   // link freed: auto-connects again
    }

    @Test fun leavingHeartRatePageStopsItsScan() {
        shadowOf(bt).setEnabled(true); shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        val page = Robolectric.buildActivity(HeartRateActivity::class.java).setup()
        scan(page.get())
        page.destroy()
        assertTrue(shadowOf(bt.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    private fun floatView(svc: HrFloatService) = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java))
        .views.filter { it.findViewById<View>(R.id.tvFloatBpm) != null }
    private fun bpmSp(v: View) = v.findViewById<TextView>(R.id.tvFloatBpm).textSize / app.resources.displayMetrics.scaledDensity

    private val fs = HrFloatService::class.java

    @Test fun floatWindowFromPageButtons() {
        ShadowSettings.setCanDrawOverlays(false)
        val page = Robolectric.buildActivity(HeartRateActivity::class.java).setup()
        val a = page.get()
        a.click(R.id.btnFloatSmall)
        assertEquals(app.getString(R.string.float_open_failed), toast())
        val perm = started()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:${app.packageName}", perm.action to perm.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        a.click(R.id.btnFloatSmall)
        val svc = Robolectric.buildService(fs, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val small = floatView(svc.get()).single()
        assertEquals(22f, bpmSp(small), 0.5f)
        looper().idleFor(Duration.ofMillis(400))
        assertEquals(app.getString(R.string.float_close), a.tx(R.id.btnFloatSmall))
        HrDataBus.push(95); idle()
        assertEquals("95" to "BPM", small.tx(R.id.tvFloatBpm) to small.tx(R.id.tvFloatMsg))
        a.click(R.id.btnFloatLarge)      // other style: restarts large
        svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val large = floatView(svc.get()).single()
        assertEquals(2, HrFloatService.style); assertEquals(44f, bpmSp(large), 0.5f)
        for (act in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            large.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 50f, 50f, 0))
        assertEquals(HeartRateActivity::class.java.name, startedClass())
        a.click(R.id.btnFloatLarge)      // same style: closes
        assertEquals(fs.name, shadowOf(app).nextStoppedService.component!!.className)
        page.destroy(); idle()
        assertEquals("--" to "心率页已退出，点击悬浮窗返回", large.tx(R.id.tvFloatBpm) to large.tx(R.id.tvFloatMsg))
        svc.destroy()
        assertFalse(HrFloatService.running); assertTrue(floatView(svc.get()).isEmpty())
        val bad = Robolectric.buildService(fs, Intent()).create()   // foreground refused
        shadowOf(bad.get()).setThrowInStartForeground(IllegalStateException())
        bad.startCommand(0, 2)
        assertEquals(app.getString(R.string.float_open_failed), toast())
        assertTrue(shadowOf(bad.get()).isStoppedBySelf && !HrFloatService.running)
    }

    // ---- hub ----
    private fun hub() = Robolectric.buildActivity(HubActivity::class.java).setup().get().also { idle() }
    private fun sent(t: String) = FakeWatch.receivedTexts().map { JSONObject(it) }.last { it.optString("t") == t }.optString("mode")

    @Test fun hubModesStoredAndSentToWatch() {
        FakeWatch.paired = false
        hub().click(R.id.segCloud)
        assertEquals("请先连接手表后再切换翻译方式", toast())
        assertEquals("watch", WearComms.translateMode()); assertTrue(FakeWatch.receivedTexts().isEmpty())
        FakeWatch.paired = true
        val h = hub()
        h.click(R.id.segLocal); h.click(R.id.segAnsPhone)
        assertEquals(List(2) { listOf("local", "phone") },
            listOf(listOf(WearComms.translateMode(), WearComms.answerBookMode()), listOf(sent("trans_cfg"), sent("answerbook_cfg"))))
        assertTrue(hub().tx(R.id.transModeHint).startsWith("优先手机本地"))
    }

    @Test fun hubCardsOpenPagesAndShutterModeIsKept() {
        val h = hub()
        assertEquals(listOf(HeartRateActivity::class, ScreenShareActivity::class).map { it.java.name },
            listOf(R.id.cardHeartRate, R.id.cardScreenControl).map { h.click(it); startedClass() })
        h.click(R.id.cardCamera)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2); idle()
        assertEquals("key", app.getSharedPreferences("priviria", 0).getString("camera_shutter_mode", null))
        assertEquals("快门方式：仅音量键", hub().tx(R.id.cameraMode))
    }

    private fun a11yOn() = Robolectric.buildService(ScreenControlService::class.java).create().also {
        ScreenControlService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
    }

    @Test fun ninebotSwitchNeedsAccessibility() {
        val h = hub()
        val sw = h.findViewById<SwitchCompat>(R.id.switchNinebot)
        h.click(R.id.switchNinebot)
        assertFalse(sw.isChecked)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
        val prefs = app.getSharedPreferences("items_state", 0)
        assertFalse(prefs.getBoolean("ninebot_control", false))
        val svc = a11yOn()
        h.click(R.id.ninebotLabel)       // first toggle after a refusal counts
        assertTrue(sw.isChecked && prefs.getBoolean("ninebot_control", false))
        assertTrue(h.tx(R.id.ninebotStatus).startsWith("已开启 · 需九号"))
        svc.destroy()                    // stored on, but accessibility off: shown off
        val again = hub()
        assertFalse(again.findViewById<SwitchCompat>(R.id.switchNinebot).isChecked)
        assertTrue(again.tx(R.id.ninebotStatus).startsWith("关闭"))
    }

    @Test fun hubShowsSayingFromStandIn() {
        val h = hub(); val says = setOf("慢慢来，比较快。", "Small steps still move you forward.", "今天也要好好听歌。")
        for (i in 0..300) if (h.tx(R.id.sayingText) !in says) { Thread.sleep(50); idle() }
        assertTrue(h.tx(R.id.sayingText) in says)
    }

    // ---- screen control page ----
    @Test fun screenPageShowsServiceStateAndOpensSettings() {
        val c = Robolectric.buildActivity(ScreenShareActivity::class.java).setup()
        assertTrue(c.get().tx(R.id.tvStatus).contains("未开启"))
        c.get().click(R.id.btnSettings)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
        val svc = a11yOn()
        c.pause().resume()
        assertTrue(c.get().tx(R.id.tvStatus).contains("已开启"))
        svc.destroy()
        assertFalse(ScreenControlService.isEnabled())
    }
}
