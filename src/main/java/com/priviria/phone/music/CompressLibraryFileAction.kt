/*
 * Compresses one library file into a target file and turns the outcome into UI feedback: either a
 * size summary and toast, or a failure dialog that offers to upload the uncompressed file instead.
 */
package com.priviria.phone.music

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.File

/**
 * Runs Mp3Compressor.compress, then on the UI thread re-enables the buttons and either
 * reports the result or offers to upload the original file.
 */
internal class CompressLibraryFileAction(
    private val mp3: File,
    private val min: File,
    private val activity: MusicActivity,
    private val onDone: () -> Unit,
) : () -> Unit {

    /**
     * The compression call blocks the calling thread; only the view and dialog work is posted to
     * the UI thread, so this can be invoked from a worker thread.
     */
    override fun invoke() {
        var info: Mp3Compressor.Info? = null
        var errMsg: String? = null
        try {
            info = Mp3Compressor.compress(mp3, min)
        } catch (t: Throwable) {
            errMsg = "${t.javaClass.simpleName}: ${t.message}"
        }
        // Success needs both a returned Info and a non-empty output file, so an Info with a
        // missing or zero-length target still takes the failure path.
        val success = (info != null) && min.isFile && min.length() > 0L
        if (!success && errMsg == null) errMsg = "压缩输出文件缺失或为空"
        activity.runOnUiThread {
            activity.setButtonsEnabled(true)
            if (!success) {
                activity.tvProgressInfo.text = "压缩失败: $errMsg"
                // The unusable output is removed so no partial or empty file is left beside the
                // original.
                min.delete()
                AlertDialog.Builder(activity)
                    .setTitle("压缩失败")
                    .setMessage("原因：$errMsg\n\n原文件 ${mp3.length() / 1024} KB。\n可以仍然上传原文件（传输会慢很多），或取消后重试。")
                    .setPositiveButton("仍上传原文件") { _, _ -> activity.uploadLibraryFile(mp3, true) }
                    .setNegativeButton("取消", null)
                    .show()
                return@runOnUiThread
            }
            // Reaching this line means success held, which requires info to be non-null.
            val r = info!!
            // Sizes are integer KB and time is in seconds, e.g. 5300000 bytes shows as 5175 KB and
            // 12345 ms as 12.345s.
            activity.tvProgressInfo.text = "压缩完成: ${mp3.length() / 1024} KB -> ${r.bytes / 1024} KB (${r.kbps} kbps 单声道, 耗时 ${r.millis / 1000.0}s)"
            // The volume figure appears only when the level check ran, formatted to two decimals,
            // e.g. 0.987 shows as 0.99.
            val qLine = if (r.levelChecked) {
                val ratio = r.rmsRatio
                "音量回测 ${"%.2f".format(ratio)}"
            } else {
                "音量回测不可用（已跳过）"
            }
            Toast.makeText(activity, "压缩完成：${r.bytes / 1024} KB（${r.kbps} kbps，$qLine）", Toast.LENGTH_LONG).show()
            activity.updateLibraryCount()
            // onDone runs only after a successful compression; the failure branch returns before
            // reaching it.
            onDone()
        }
    }
}
