/*
 * Turns the outcome of sending a camera preview back to the watch into a status message on
 * WearComms.onStatus. The message is skipped when that listener is null.
 */
package com.priviria.phone

internal class CameraPreviewSent : (Boolean) -> Unit {
            override fun invoke(ok: Boolean) {
                if (ok) WearComms.onStatus?.invoke("相机预览已回传手表")
                else WearComms.onStatus?.invoke("相机预览回传失败")
            }
        }
