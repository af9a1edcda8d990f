package com.priviria.phone

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

/** 屏幕控制页：显示无障碍服务是否开启，并可跳到系统设置。 */
class ScreenShareActivity : AppCompatActivity() {

    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen_share)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = "屏幕控制"
        toolbar.setNavigationOnClickListener { Anim.back(this) }

        tvStatus = findViewById(R.id.tvStatus)
        findViewById<MaterialButton>(R.id.btnSettings).setOnClickListener {
            ScreenControlService.openSettings(this)
        }
    }

    /** 从系统设置回来时刷新状态。 */
    override fun onResume() {
        super.onResume()
        tvStatus.text = if (ScreenControlService.isEnabled())
            "「PriviRia 屏幕控制」已开启：手表可操作九号出行、按相机快门"
        else "「PriviRia 屏幕控制」未开启：请在无障碍设置中开启"
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() { Anim.back(this) }
}
