package com.priviria.phone

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 心率页 → 悬浮窗的数据通道。监听者收到 (bpm, msg)：bpm 为 -1 表示无数据，
 * msg 为附带提示（pushStatus 时是状态文字，push(bpm) 时为 null）。回调总在主线程。
 */
object HrDataBus {

    @Volatile var bpm: Int = -1
        private set
    @Volatile var status: String = "未连接心率设备"

    private val listeners = CopyOnWriteArrayList<(Int, String?) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun addListener(l: (Int, String?) -> Unit) { listeners.addIfAbsent(l) }
    fun removeListener(l: (Int, String?) -> Unit) { listeners.remove(l) }

    fun push(bpm: Int) = push(bpm, null)

    fun push(bpm: Int, msg: String?) {
        this.bpm = bpm
        dispatch(bpm, msg)
    }

    /** 只更新状态文字，心率值不变。 */
    fun pushStatus(s: String) {
        status = s
        dispatch(bpm, s)
    }

    private fun dispatch(bpm: Int, msg: String?) {
        main.post { listeners.forEach { it(bpm, msg) } }
    }
}
