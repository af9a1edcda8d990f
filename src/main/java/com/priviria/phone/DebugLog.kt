package com.priviria.phone

import android.util.Log

/** 调试日志：只走 Log.d；日志不可用时（如纯 JVM 测试）静默。 */
object DebugLog {
    fun d(tag: String, msg: String) {
        try { Log.d(tag, msg) } catch (_: Throwable) {}
    }
}
