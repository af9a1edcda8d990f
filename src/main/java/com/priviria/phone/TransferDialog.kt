/*
 * Shows a modal progress dialog for a transfer, built in code from a title line, a spinner or
 * horizontal bar, and a fixed red hint. Every public call is posted to the main looper, so calls
 * from any thread run in the order they were made. show or showIndeterminate builds the dialog and
 * replaces any open one. update and note then change the shared bar and text references, and
 * finish fills or hides the bar and schedules an automatic close. dismissNow is the only place
 * that clears the dialog, bar, text view and pending close together, and any later update or note
 * then does nothing.
 */
package com.priviria.phone

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/**
 * 传输进度框——对话框内容 = 标题文字 + 进度条 + 底部红色提醒：
 *  - 不确定进度 → 转圈进度条；
 *  - 确定进度 → 水平进度条，文字显示已发送包数与百分比。
 * 调用 [finish] 后停留片刻自动关闭；框不能点框外关闭。
 */
class TransferDialog(private val activity: Activity) {

    /**
     * Handler on the main looper; all view work goes through it because the dialog's views may
     * only be touched on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * All four references are null whenever no dialog is open; update, note and finish check them
     * and skip their work in that case.
     */
    private var dialog: AlertDialog? = null
    private var tvMsg: TextView? = null   // 进度条上方的说明文字（提示 / 状态）
    private var bar: ProgressBar? = null  // 进度条
    private var pending: Runnable? = null // 完成后的延时自动关闭任务

    /**
     * Reads the field directly without waiting for posted work, so right after show() it can still
     * be false until the posted build has run.
     */
    val isShowing: Boolean get() = dialog?.isShowing == true

    /** 显示一个确定进度的发送框；进度条 0 → max。可重复调用（会先关掉旧框）。 */
    fun show(title: String, max: Int) = build(title, determinate = true, initialTotal = max)

    /** 显示一个「总量未知」的进度框。 */
    fun showIndeterminate(title: String) = build(title, determinate = false, initialTotal = 0)

    private fun build(title: String, determinate: Boolean, initialTotal: Int) {
        main.post {
            // Showing a dialog on an activity that is finishing or destroyed would fail, so the
            // request is dropped.
            if (activity.isFinishing || activity.isDestroyed) return@post
            // Closes any dialog already open and cancels its pending auto-close, so a repeated
            // show never leaves two dialogs.
            this.dismissNow()
            val density = activity.resources.displayMetrics.density
            // Sizes are given in dp and converted to pixels; for example, at density 2.75, 20 dp
            // becomes 55 px.
            val pad = (20 * density).toInt()
            val textMain = ContextCompat.getColor(activity, R.color.text_main)

            val tv = TextView(activity).apply {
                text = title
                textSize = 15f
                setTextColor(textMain)
            }
            val pb: ProgressBar = if (determinate)
                ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    // A max of 0 or less is raised to 1, so the bar always has a valid range.
                    this.max = initialTotal.coerceAtLeast(1); progress = 0
                } else
                ProgressBar(activity)

            // 底部红色提醒
            val hint = TextView(activity).apply {
                text = HINT
                textSize = 12f
                setTextColor(ContextCompat.getColor(activity, R.color.danger))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (12 * density).toInt() }
            }

            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad, pad, (8 * density).toInt())
                addView(tv)
                addView(pb, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (12 * density).toInt() })
                addView(hint)
            }

            tvMsg = tv
            bar = pb
            dialog = AlertDialog.Builder(activity)
                .setView(content)
                .setCancelable(false)   // 不能点框外关闭
                .create()
                .also { it.show() }
        }
    }

    /** 更新进度；切到「确定进度」并写入 done/total 与百分比。 */
    fun update(done: Int, total: Int) {
        main.post {
            // A spinner cannot leave indeterminate mode, so a horizontal bar takes its place.
            val old = bar
            if (old != null && old.isIndeterminate) {
                val p = old.parent as ViewGroup
                bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).also {
                    p.addView(it, p.indexOfChild(old), old.layoutParams)
                    p.removeView(old)
                }
            }
            val pb = bar ?: return@post
            val tv = tvMsg ?: return@post
            pb.max = total.coerceAtLeast(1)
            pb.progress = done.coerceAtLeast(0)
            // Integer percentage: done=37, total=120 gives 3700/120 = 30%. A total of 0 shows 0%,
            // and the max becomes 1.
            val pct = if (total > 0) done * 100 / total else 0
            tv.text = "已发送 $done / $total 包（$pct%）"
        }
    }

    /** 只改说明文字，保持当前进度条状态。 */
    fun note(text: String) {
        main.post { tvMsg?.text = text }
    }

    /**
     * 传输完成：写入结果文字，不确定进度条收起、确定进度条填满，停留 [AUTO_CLOSE_MS] 毫秒后
     * 框自动消失。框没显示过就啥也不做。
     */
    fun finish(text: String) {
        main.post {
            // A finish with no open dialog is ignored, so it cannot schedule a close for a dialog
            // that does not exist.
            if (dialog == null) return@post
            tvMsg?.text = text
            bar?.let { pb ->
                if (pb.isIndeterminate) pb.visibility = View.GONE  // 不确定进度 → 收起
                else pb.progress = pb.max   // 确定进度条 → 满格
            }
            // 自动消失：把上一个还没跑的消失任务撤掉，再按新的延时排一个
            pending?.let { main.removeCallbacks(it) }
            // Only the latest close task is kept in pending, so calling finish again restarts the
            // delay instead of adding a second close.
            val r = Runnable { dismissNow() }
            pending = r
            main.postDelayed(r, AUTO_CLOSE_MS)
        }
    }

    fun dismiss() {
        main.post { dismissNow() }
    }

    // 必须在 main 线程调用。
    private fun dismissNow() {
        // A close task queued by an earlier finish is cancelled here, so it cannot later close a
        // dialog opened after this one.
        pending?.let { main.removeCallbacks(it) }   // 防止已被手动关掉 / 重开后旧任务误关新框
        pending = null
        // Dismissal is wrapped in runCatching, so a failure while closing the window does not stop
        // the references below from being cleared.
        dialog?.let { runCatching { it.dismiss() } }
        dialog = null
        bar = null
        tvMsg = null
    }

    companion object {
        // 完成后结果框停留多久再自动消失
        private const val AUTO_CLOSE_MS = 1600L

        // 底部红色提醒：传输期间切页面会中断传输
        private const val HINT = "请勿切换页面：手机保持在本页、手表「传输助手」留在前台，否则传输会中断。"
    }
}
