/*
 * Logs whether sending the answerbook_cfg setting succeeded. It changes no state and tells no one
 * else.
 */
package com.priviria.phone

import android.util.Log

// 记录答读模式下发结果
internal class AnswerCfgSent : (Boolean) -> Unit {
        override fun invoke(ok: Boolean) {
            Log.d("WearComms", "answerbook_cfg 下发${if (ok) "成功" else "失败"}")
        }
    }
