/*
 * Writes to WearComms.dbgT whether the translated result reached the watch or was not confirmed.
 */
package com.priviria.phone

internal class TranslateResultReported : (Boolean) -> Unit {
            override fun invoke(ok: Boolean) {
                WearComms.dbgT(if (ok) "回传完成(已送达手表)" else "回传失败(手表未确认)")
            }
        }
