package com.priviria.phone

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** 「PriviRia 屏幕控制」无障碍服务：替手表点九号出行的按钮、按相机快门。 */
class ScreenControlService : AccessibilityService() {

    companion object {
        @Volatile var instance: ScreenControlService? = null

        fun isEnabled(): Boolean = instance != null

        fun openSettings(ctx: Context) {
            ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /** 手表指令 → 九号出行界面上的按钮文字；未知指令按原文找。 */
        private fun ninebotLabel(cmd: String) = when (cmd) {
            "unlock" -> "解锁"
            "lock" -> "锁车"
            "find" -> "寻车"
            "seat" -> "座桶"
            else -> cmd
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    /** 在前台窗口里找到指令对应的按钮并点击，结果用中文回报。 */
    fun ninebot(cmd: String, cb: (String) -> Unit) {
        val label = ninebotLabel(cmd)
        val root = rootInActiveWindow ?: return cb("未取到屏幕内容：请先打开九号出行 App")
        val node = findByText(root, listOf(label))
            ?: return cb("未找到按钮：$label")
        cb(if (click(node)) "已点击：$label" else "点击失败：$label")
    }

    /**
     * 相机快门。按 Hub 页设置的快门方式（prefs "priviria" / camera_shutter_mode）：
     * button 只找「快门/拍照」按钮；key 只用模拟方式；auto 先找按钮，找不到再模拟。
     * An app cannot inject a real volume key, so the "key" action is a tap at the bottom centre of
     * the screen, where camera apps put their shutter.
     */
    fun shutter(cb: (Boolean) -> Unit) {
        val mode = getSharedPreferences("priviria", MODE_PRIVATE)
            .getString("camera_shutter_mode", "auto") ?: "auto"
        if (mode != "key") {
            val node = rootInActiveWindow?.let { findByText(it, listOf("快门", "拍照", "Shutter")) }
            if (node != null && click(node)) return cb(true)
            if (mode == "button") return cb(false)
        }
        val m = resources.displayMetrics
        tapAt(m.widthPixels / 2f, m.heightPixels * 0.88f, cb)
    }

    /** 按文字或内容描述查找节点（包含即可），文字匹配优先。 */
    private fun findByText(root: AccessibilityNodeInfo, words: List<String>): AccessibilityNodeInfo? {
        for (w in words) {
            root.findAccessibilityNodeInfosByText(w)?.firstOrNull { it.isVisibleToUser }?.let { return it }
        }
        return findByDesc(root, words)
    }

    private fun findByDesc(n: AccessibilityNodeInfo, words: List<String>): AccessibilityNodeInfo? {
        val d = n.contentDescription?.toString() ?: ""
        if (words.any { d.contains(it, ignoreCase = true) }) return n
        for (i in 0 until n.childCount) {
            val c = n.getChild(i) ?: continue
            findByDesc(c, words)?.let { return it }
        }
        return null
    }

    /** 点击节点本身或最近的可点击父节点；都不行就在它的位置模拟一次轻触。 */
    private fun click(node: AccessibilityNodeInfo): Boolean {
        var n: AccessibilityNodeInfo? = node
        while (n != null) {
            if (n.isClickable && n.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true
            n = n.parent
        }
        val r = Rect().also { node.getBoundsInScreen(it) }
        if (r.isEmpty) return false
        tapAt(r.exactCenterX(), r.exactCenterY(), null)
        return true
    }

    private fun tapAt(x: Float, y: Float, cb: ((Boolean) -> Unit)?) {
        val path = Path().apply { moveTo(x, y) }
        val g = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, 60)).build()
        val sent = dispatchGesture(g, object : AccessibilityService.GestureResultCallback() {
            override fun onCompleted(d: GestureDescription?) { cb?.invoke(true) }
            override fun onCancelled(d: GestureDescription?) { cb?.invoke(false) }
        }, null)
        if (!sent) cb?.invoke(false)
    }
}
