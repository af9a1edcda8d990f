/*
 * Passes a sync request result to the required callback first. Only after that does it post a
 * matching status on WearComms.onStatus.
 */
package com.priviria.phone

internal class RequestSyncCallback(private val cb: (Boolean) -> Unit) : (Boolean) -> Unit {
        override fun invoke(ok: Boolean) {
            cb(ok)
            if (ok) WearComms.onStatus?.invoke("已向手表请求同步") else WearComms.onStatus?.invoke("请求同步失败")
        }
    }
