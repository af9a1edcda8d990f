/*
 * Builds the phone-side hub screen, a set of cards that each open a feature or store a setting,
 * and keeps it in step with the watch link. onCreate wires every card once and then animates them
 * in. If any setup step throws, the whole layout is replaced by a text view showing the exception.
 * onResume registers a WearComms status callback that onPause clears, and re-reads the camera
 * mode, the Ninebot hint and the saying so that changes made elsewhere show up. Shutter mode is
 * kept in the "priviria" preferences and the Ninebot flag in "items_state", while translate and
 * answer-book modes are read from and sent through WearComms.
 */
package com.priviria.phone

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class HubActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any failure in inflating the layout or in a setup call drops to the catch below, so a
        // missing view id shows an on-screen error instead of crashing the activity.
        try {
            setContentView(R.layout.activity_hub)
            findViewById<View>(R.id.btnBack).setOnClickListener { Anim.back(this) }
            setupCamera()
            setupNinebotSwitch()
            setupScreenControl()
            setupTranslate()
            setupAnswerBook()
            setupHeartRate()
            loadSaying()
            // 卡片依次入场，并加按压效果。
            Anim.staggerIn(
                listOf(
                    findViewById<View>(R.id.cardCamera),
                    findViewById<View>(R.id.cardNinebot),
                    findViewById<View>(R.id.cardTranslate),
                    findViewById<View>(R.id.cardAnswer),
                    findViewById<View>(R.id.cardScreenControl),
                    findViewById<View>(R.id.cardHeartRate),
                )
            )
            // pressScale gets the same six cards as staggerIn, so a new card has to be added to
            // both lists.
            Anim.pressScale(
                findViewById<View>(R.id.cardCamera),
                findViewById<View>(R.id.cardNinebot),
                findViewById<View>(R.id.cardTranslate),
                findViewById<View>(R.id.cardAnswer),
                findViewById<View>(R.id.cardScreenControl),
                findViewById<View>(R.id.cardHeartRate),
            )
        } catch (e: Throwable) {
            Log.e("HubActivity", "onCreate", e)
            // The fallback view is built in code because the inflated layout itself may be what
            // failed.
            val tv = TextView(this).apply {
                text = "启动异常：" + e.javaClass.simpleName + ": " + e.message
                setPadding(32, 32, 32, 32)
            }
            setContentView(tv)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // The callback is set here and cleared in onPause, so status pushes only reach a
            // visible hub; refresh() follows so that a current status can arrive after
            // registration.
            WearComms.onStatus = { s -> updateCameraStatus(s) }
            WearComms.refresh()
            refreshNinebotHint()
            loadSaying()
            refreshCameraMode()
        } catch (e: Throwable) {
            Log.e("HubActivity", "onResume", e)
        }
    }

    override fun onPause() {
        super.onPause()
        WearComms.onStatus = null
    }

    private fun updateCameraStatus(s: String) {
        // Status may arrive off the main thread, so view updates are posted to the UI thread, and
        // the null-safe lookups skip views that are absent.
        runOnUiThread {
            try {
                // Either source alone counts as connected: a status string containing the
                // connected marker, or WearComms reporting a connection, turns the dot to the
                // success colour.
                val connected = s.contains("已连接") || WearComms.isConnected()
                findViewById<TextView>(R.id.cameraStatus)?.text =
                    if (connected) "已连接 · 可在手表端拍照回传" else "未连接手表"
                findViewById<View>(R.id.cameraDot)
                    ?.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this,
                        if (connected) R.color.success else R.color.text_sub))
            } catch (e: Throwable) {
                Log.e("HubActivity", "updateCameraStatus", e)
            }
        }
    }

    private fun setupCamera() {
        // Initial text shown until the first status callback replaces it.
        findViewById<TextView>(R.id.cameraStatus).text = "未连接手表"
        refreshCameraMode()
        findViewById<View>(R.id.cardCamera).setOnClickListener { showShutterDialog() }
    }

    private fun refreshCameraMode() {
        // A missing key falls back to "auto", which matches the default the dialog preselects.
        val mode = getSharedPreferences("priviria", MODE_PRIVATE)
            .getString("camera_shutter_mode", "auto") ?: "auto"
        findViewById<TextView>(R.id.cameraMode)?.text = "快门方式：" + shutterLabel(mode)
    }

    /**
     * Any unrecognised stored value, "auto" included, is labelled as automatic.
     */
    private fun shutterLabel(m: String) = when (m) {
        "button" -> "仅按钮"
        "key" -> "仅音量键"
        else -> "自动"
    }

    /** 快门方式：自动 / 仅按钮 / 仅音量键。 */
    private fun showShutterDialog() {
        val modes = arrayOf(
            "auto" to "自动（先找快门按钮，找不到用音量键）",
            "button" to "只找快门按钮",
            "key" to "只用音量键（多数相机音量键=快门）",
        )
        val prefs = getSharedPreferences("priviria", MODE_PRIVATE)
        val cur = prefs.getString("camera_shutter_mode", "auto") ?: "auto"
        // An unknown stored mode makes indexOfFirst return -1, which is clamped to 0 so the auto
        // entry is preselected; for example, a stored "xyz" gives -1, then 0.
        val checked = modes.indexOfFirst { it.first == cur }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle("相机快门方式")
            .setSingleChoiceItems(modes.map { it.second }.toTypedArray(), checked) { dlg, which ->
                val v = modes[which].first
                // apply() updates the in-memory preferences at once, so the refreshCameraMode call
                // right after already reads the new value.
                prefs.edit().putString("camera_shutter_mode", v).apply()
                refreshCameraMode()
                dlg.dismiss()
                Toast.makeText(this, "快门方式：" + shutterLabel(v), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun setupNinebotSwitch() {
        val sw = findViewById<SwitchCompat>(R.id.switchNinebot)
        val prefs = getSharedPreferences("items_state", MODE_PRIVATE)
        // 状态条件：开关 AND 无障碍开启（手表才能操作九号）。
        val on = prefs.getBoolean("ninebot_control", false) && ScreenControlService.isEnabled()
        sw.isChecked = on
        refreshNinebotHint()

        // Should setting isChecked from inside this listener fire the listener again, this flag
        // makes that one callback be skipped, so the forced reset to off is neither saved nor
        // handled as a user toggle.
        var suppress = false
        sw.setOnCheckedChangeListener { _, checked ->
            if (suppress) { suppress = false; return@setOnCheckedChangeListener }
            // Turning on without the service is refused: the switch is forced back off, a dialog
            // offers the system settings, and nothing is saved.
            if (checked && !ScreenControlService.isEnabled()) {
                // 开启状态依赖无障碍，需先开启「PriviRia 屏幕控制」无障碍服务。
                suppress = true
                sw.isChecked = false
                suppress = false // CompoundButton does not re-fire the listener from inside it
                AlertDialog.Builder(this)
                    .setTitle("开启九号电摩控制")
                    .setMessage("需要开启「PriviRia 屏幕控制」无障碍服务，手表才能自动操作「九号出行」App。\n\n是否前往系统设置开启？")
                    .setPositiveButton("去开启") { _, _ -> ScreenControlService.openSettings(this) }
                    .setNegativeButton("稍后", null)
                    .show()
                return@setOnCheckedChangeListener
            }
            // Reached for every accepted toggle, so turning off is always saved even when the
            // service is disabled.
            prefs.edit().putBoolean("ninebot_control", checked).apply()
            refreshNinebotHint()
        }
        // 点击标签也切换开关
        findViewById<View>(R.id.ninebotLabel).setOnClickListener {
            // Flipping isChecked here runs the same listener, so a label tap goes through the same
            // service check as touching the switch.
            sw.isChecked = !sw.isChecked
        }
    }

    private fun refreshNinebotHint() {
        val on = getSharedPreferences("items_state", MODE_PRIVATE)
            .getBoolean("ninebot_control", false) && ScreenControlService.isEnabled()
        findViewById<TextView>(R.id.ninebotStatus)?.text = when {
            !on -> "关闭 · 手表不会操作九号出行"
            !ScreenControlService.isEnabled() -> "已开启 · 尚未开启无障碍服务"
            else -> "已开启 · 需九号出行App已登录并绑定车辆"
        }
    }

    /** 屏幕控制页面入口。 */
    private fun setupScreenControl() {
        findViewById<View>(R.id.cardScreenControl).setOnClickListener {
            Anim.go(this, Intent(this, ScreenShareActivity::class.java))
        }
    }

    /** 心率页面入口。 */
    private fun setupHeartRate() {
        findViewById<View>(R.id.cardHeartRate).setOnClickListener {
            Anim.go(this, Intent(this, HeartRateActivity::class.java))
        }
    }

    private fun setupTranslate() {
        // The dictionary is loaded before its entry count is shown in the info line.
        LocalDict.ensureLoaded(this)
        findViewById<TextView>(R.id.dictInfo)?.text =
            "本地词库：${LocalDict.size()} 条 · 命中即用，未命中自动兜底"

        // 单选分段控件（三选一）：watch / local / cloud。
        val segs = mapOf(
            "watch" to findViewById<com.google.android.material.button.MaterialButton>(R.id.segWatch),
            "local" to findViewById<com.google.android.material.button.MaterialButton>(R.id.segLocal),
            "cloud" to findViewById<com.google.android.material.button.MaterialButton>(R.id.segCloud),
        )

        // Mode changes are refused while the watch is disconnected, which leaves the highlighted
        // segment and the hint unchanged.
        fun onPick(m: String) {
            if (!WearComms.isConnected()) {
                Toast.makeText(
                    this, "请先连接手表后再切换翻译方式", Toast.LENGTH_SHORT
                ).show()
                return
            }
            // A failing send is swallowed, and the UI still switches to the picked mode.
            runCatching { WearComms.setTranslateMode(m) }
            refreshSeg(segs, m)
            updateModeHint(m)
            Toast.makeText(this, "翻译方式：${segLabel(m)}", Toast.LENGTH_SHORT).show()
        }
        segs.forEach { (m, btn) -> btn.setOnClickListener { onPick(m) } }

        // If reading the current mode throws, "watch" is assumed and highlighted.
        val mode = runCatching { WearComms.translateMode() }.getOrDefault("watch")
        refreshSeg(segs, mode)
        updateModeHint(mode)
    }

    /**
     * Modes without a label are shown as their raw key.
     */
    private fun segLabel(m: String) = when (m) {
        "cloud" -> "手机联网优先"
        "local" -> "本地词库优先"
        "watch" -> "手表直连优先"
        else -> m
    }

    /**
     * Shared by the translate and answer-book groups: only the button whose key equals mode gets
     * the brand tint and the rest are black, so a mode matching no key leaves every button black;
     * text colour and stroke are reset on each call.
     */
    private fun refreshSeg(
        segs: Map<String, com.google.android.material.button.MaterialButton>,
        mode: String
    ) {
        segs.forEach { (m, btn) ->
            val sel = m == mode
            btn.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, if (sel) R.color.brand else android.R.color.black)
            )
            btn.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            btn.strokeWidth = 0
        }
    }

    private fun updateModeHint(mode: String) {
        // An unknown mode clears the hint text.
        findViewById<TextView>(R.id.transModeHint)?.text = when (mode) {
            "cloud" -> "优先手机联网翻译，失败回退本地词库"
            "local" -> "优先手机本地词库（离线可用），未命中回退云端"
            "watch" -> "手表先直连 Wi-Fi 翻译，失败回退手机（本地词库 → 云端）"
            else -> ""
        }
    }

    /** 答案之书方式（二选一）：watch / phone。 */
    private fun setupAnswerBook() {
        val segs = mapOf(
            "watch" to findViewById<com.google.android.material.button.MaterialButton>(R.id.segAnsWatch),
            "phone" to findViewById<com.google.android.material.button.MaterialButton>(R.id.segAnsPhone),
        )

        // Same connection guard and update order as the translate picker, applied to the two
        // answer-book buttons.
        fun onPick(m: String) {
            if (!WearComms.isConnected()) {
                Toast.makeText(this, "请先连接手表后再切换答案之书方式", Toast.LENGTH_SHORT).show()
                return
            }
            runCatching { WearComms.setAnswerBookMode(m) }
            refreshSeg(segs, m)
            updateAnswerHint(m)
            Toast.makeText(this, "答案之书方式：${answerLabel(m)}", Toast.LENGTH_SHORT).show()
        }
        segs.forEach { (m, btn) -> btn.setOnClickListener { onPick(m) } }

        // Falls back to "watch" when reading the mode throws, matching the translate default.
        val mode = runCatching { WearComms.answerBookMode() }.getOrDefault("watch")
        refreshSeg(segs, mode)
        updateAnswerHint(mode)
    }

    private fun answerLabel(m: String) = when (m) {
        "watch" -> "手表直连"
        "phone" -> "手机联网"
        else -> m
    }

    private fun updateAnswerHint(mode: String) {
        findViewById<TextView>(R.id.answerModeHint)?.text = when (mode) {
            "watch" -> "手表直连 Wi-Fi 求解，失败回退手机联网"
            "phone" -> "经手机调用答案之书 API，手表无需联网"
            else -> ""
        }
    }

    /** 一言：在线拉取一句话展示。 */
    private fun loadSaying() {
        val tv = findViewById<TextView>(R.id.sayingText)
        // The request runs on a plain background thread because Android rejects network access on
        // the main thread.
        Thread {
            try {
                val conn = URL("https://uapis.cn/api/v1/saying")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Connect and read timeouts are both 8000 ms, so a stalled server ends the thread
                // in about 8 seconds per phase instead of hanging it.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("Accept", "application/json")
                // Any status other than 200 ends the thread and keeps the text already shown.
                if (conn.responseCode != 200) { conn.disconnect(); return@Thread }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                // optString yields an empty string when "text" is absent, and empty results are
                // not displayed; a body that is not valid JSON throws into the silent catch.
                val text = JSONObject(body).optString("text", "")
                // The view was looked up before the thread started, and the write is posted back
                // to the UI thread.
                if (text.isNotEmpty()) runOnUiThread { tv.text = text }
            } catch (_: Throwable) {
                // 失败时保持原文案
            }
        }.start()
    }
}
