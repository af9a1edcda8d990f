package com.priviria.phone

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start command: opens the launcher activity in Robolectric and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class LauncherStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("==== ${activity.title} ====")
        show(activity.window.decorView, "")
    }

    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println("$indent[${v.javaClass.simpleName}] ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
