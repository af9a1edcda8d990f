package com.priviria.phone

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/** 心率折线：最近 60 个读数，纵向按其中的最小/最大值缩放。 */
class HrLineView(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private val maxPoints = 60
    private val values = ArrayDeque<Int>()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0xE5, 0x39, 0x35)
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    fun add(bpm: Int) {
        if (bpm <= 0) return
        values.addLast(bpm)
        while (values.size > maxPoints) values.removeFirst()
        invalidate()
    }

    fun clear() {
        values.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (values.size < 2) return
        val pad = paint.strokeWidth
        val w = width - 2 * pad
        val h = height - 2 * pad
        val min = values.minOrNull()!!
        // At least 10 bpm of range, so a flat run draws as a line in the middle.
        val range = maxOf(values.maxOrNull()!! - min, 10).toFloat()
        val base = min - (range - (values.maxOrNull()!! - min)) / 2f
        val step = w / (maxPoints - 1)
        path.reset()
        values.forEachIndexed { i, v ->
            val x = pad + (maxPoints - values.size + i) * step
            val y = pad + h - (v - base) / range * h
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, paint)
    }
}
