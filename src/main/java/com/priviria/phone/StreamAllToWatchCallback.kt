/*
 * Turns the outcome of sending all data back to the watch into one status message: full success or
 * partial failure.
 */
package com.priviria.phone

internal object StreamAllToWatchCallback : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        WearComms.onStatus?.invoke(
            if (ok) {
                "已向手表回传全部数据"
            } else {
                "回传完成（部分消息失败）"
            }
        )
    }
}
