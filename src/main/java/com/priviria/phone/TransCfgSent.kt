/*
 * Logs whether pushing the trans_cfg translate setting to the watch succeeded. It has no other
 * effect.
 */
package com.priviria.phone

import android.util.Log

// 记录翻译模式下发结果
internal class TransCfgSent : (Boolean) -> Unit {
        override fun invoke(ok: Boolean) {
            Log.d("WearComms", "trans_cfg 下发${if (ok) "成功" else "失败"}")
        }
    }
