package com.priviria.phone

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils

/** 页面切换与卡片动画的小工具。 */
object Anim {

    /** 关闭当前页，带返回过渡。 */
    fun back(activity: Activity) {
        activity.finish()
        // Framework animations, so no app resource is needed for the page transitions.
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    /** 打开新页，带进入过渡。 */
    fun go(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /** 卡片依次入场：每张晚 60 ms。 */
    fun staggerIn(views: List<View>) {
        views.forEachIndexed { i, v ->
            val a = AnimationUtils.loadAnimation(v.context, R.anim.item_in)
            a.startOffset = i * 60L
            v.startAnimation(a)
        }
    }

    /** 按下缩小、抬起复原；返回 false，点击事件照常触发。 */
    @SuppressLint("ClickableViewAccessibility")
    fun pressScale(vararg views: View) {
        views.forEach { v ->
            v.setOnTouchListener { view, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN ->
                        view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90).start()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        view.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                }
                false
            }
        }
    }
}
