/*
 * Completion callback that logs whether sending an answerbook result back succeeded. It changes no
 * state and calls nothing else.
 */
package com.priviria.phone

import android.util.Log

internal class AnswerResultSent : (Boolean) -> Unit {
            override fun invoke(ok: Boolean) {
                Log.d("WearComms", "answerbook 回传${if (ok) "成功" else "失败"}")
            }
        }
