package com.priviria.phone

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import kotlin.math.abs

/** 心率悬浮窗（前台服务）：style 1 小窗、2 大窗；可拖动，轻点回到心率页。 */
class HrFloatService : Service() {

    companion object {
        @Volatile var running = false
        @Volatile var style = 1
        private const val CHANNEL = "hr_float"
        private const val NOTI_ID = 7301
    }

    private var wm: WindowManager? = null
    private var view: View? = null
    private var posX = 40
    private var posY = 200
    private val listener: (Int, String?) -> Unit = { bpm, msg -> show(bpm, msg) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground must come first: the service was started with startForegroundService.
        try {
            startForeground(NOTI_ID, notification())
        } catch (t: Throwable) {
            return fail()
        }
        val s = intent?.getIntExtra("style", style) ?: style
        if (!addWindow(s)) return fail()
        style = s
        running = true
        HrDataBus.addListener(listener)
        show(HrDataBus.bpm, null)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        HrDataBus.removeListener(listener)
        removeWindow()
        super.onDestroy()
    }

    private fun fail(): Int {
        Toast.makeText(this, R.string.float_open_failed, Toast.LENGTH_LONG).show()
        stopSelf()
        return START_NOT_STICKY
    }

    private fun show(bpm: Int, msg: String?) {
        val v = view ?: return
        v.findViewById<TextView>(R.id.tvFloatBpm)?.text = if (bpm > 0) bpm.toString() else "--"
        v.findViewById<TextView>(R.id.tvFloatMsg)?.text = msg ?: if (bpm > 0) "BPM" else HrDataBus.status
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun addWindow(s: Int): Boolean {
        removeWindow()
        return try {
            val w = getSystemService(WINDOW_SERVICE) as WindowManager
            val v = LayoutInflater.from(this)
                .inflate(if (s == 2) R.layout.float_hr_large else R.layout.float_hr_small, null)
            @Suppress("DEPRECATION")
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.TOP or Gravity.START; x = posX; y = posY }

            var downX = 0f; var downY = 0f; var moved = false
            v.setOnTouchListener { _, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; moved = false }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = (e.rawX - downX).toInt(); val dy = (e.rawY - downY).toInt()
                        if (abs(dx) + abs(dy) > 12) moved = true
                        if (moved) {
                            lp.x = posX + dx; lp.y = posY + dy
                            runCatching { w.updateViewLayout(v, lp) }
                        }
                    }
                    MotionEvent.ACTION_UP -> if (moved) { posX = lp.x; posY = lp.y } else openPage()
                }
                true
            }
            w.addView(v, lp)
            wm = w; view = v
            true
        } catch (t: Throwable) {
            false
        }
    }

    private fun removeWindow() {
        view?.let { v -> runCatching { wm?.removeView(v) } }
        view = null
    }

    private fun openPage() {
        startActivity(Intent(this, HeartRateActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    private fun notification(): android.app.Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL, getString(R.string.hr_float_channel), NotificationManager.IMPORTANCE_LOW))
        }
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, HeartRateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val icon = applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle(getString(R.string.hr_float_noti_title))
            .setContentText(getString(R.string.hr_float_noti_text))
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }
}
