/*
 * Cancel callback that re-enables the buttons and reports that nothing was sent; it touches views
 * directly, so it must run on the UI thread.
 */
package com.priviria.phone.music

import android.widget.Toast

internal class CompressThenSendCancelAction(
    private val activity: MusicActivity,
) : () -> Unit {

    override fun invoke() {
        activity.setButtonsEnabled(true)
        activity.tvProgressInfo.text = "已取消发送（压缩结果未发送）"
        Toast.makeText(activity, "已取消发送", Toast.LENGTH_SHORT).show()
    }
}
