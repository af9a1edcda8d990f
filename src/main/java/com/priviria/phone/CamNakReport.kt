/*
 * Reports through WearComms.onStatus whether a camera photo resend finished or failed. Nothing
 * happens when onStatus is null.
 */
package com.priviria.phone

internal class CamNakReport : (Boolean) -> Unit {
                override fun invoke(ok: Boolean) {
                    WearComms.onStatus?.invoke(if (ok) "相机照片重传完成" else "相机照片重传失败")
                }
            }
