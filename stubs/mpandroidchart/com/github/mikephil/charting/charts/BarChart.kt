/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry reachable here
 * serves: own code with only the members DashboardFragment calls. See README.md.
 */
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Draws one bar per entry in that entry's colour, its height scaled between the left axis minimum
 * and maximum (values outside are clipped), the bar label above it and the x axis label below it.
 */
class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** A part of the chart that can be switched off. */
    class Part {
        var isEnabled = true
    }

    class Axis {
        var isEnabled = true
        var textColor = Color.BLACK
        var gridColor = Color.LTGRAY
        var axisMinimum = 0f
        var axisMaximum = 1f
        var valueFormatter: ValueFormatter? = null
        internal var gridLines = true
        /** The most labels to draw along the axis; 0 draws every one. */
        internal var maxLabels = 0

        fun setDrawGridLines(enabled: Boolean) {
            gridLines = enabled
        }

        fun setLabelCount(count: Int) {
            maxLabels = count
        }
    }

    val description = Part()
    val legend = Part()
    val xAxis = Axis()
    val axisLeft = Axis()
    val axisRight = Axis()

    var data: BarData? = null
        set(value) {
            field = value
            invalidate()
        }

    /** Kept for the callers; this chart has no touch gestures. */
    private var touchEnabled = true

    /** 0..1: how far the bars have risen; animateY runs it up from 0. */
    private var phase = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun animateY(durationMillis: Int) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillis.toLong()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val chartData = data ?: return
        val set = chartData.dataSet
        val textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, set.valueTextSize, resources.displayMetrics)
        val left = if (axisLeft.isEnabled) textPx * 4 else 0f
        val top = textPx * 1.5f
        val bottom = height - textPx * 1.5f
        val range = (axisLeft.axisMaximum - axisLeft.axisMinimum).takeIf { it > 0f } ?: 1f
        fun yOf(value: Float) = bottom - (bottom - top) * ((value - axisLeft.axisMinimum) / range).coerceIn(0f, 1f)

        paint.textSize = textPx
        paint.textAlign = Paint.Align.RIGHT
        if (axisLeft.isEnabled) {
            for (value in listOf(axisLeft.axisMinimum, axisLeft.axisMaximum)) {
                if (axisLeft.gridLines) {
                    paint.color = axisLeft.gridColor
                    canvas.drawLine(left, yOf(value), width.toFloat(), yOf(value), paint)
                }
                paint.color = axisLeft.textColor
                canvas.drawText("%.2f".format(value), left - textPx / 2, yOf(value), paint)
            }
        }

        val slot = (width - left) / set.entries.size.coerceAtLeast(1)
        val half = slot * chartData.barWidth / 2
        val labelStep = if (xAxis.maxLabels > 0) (set.entries.size + xAxis.maxLabels - 1) / xAxis.maxLabels else 1
        paint.textAlign = Paint.Align.CENTER
        set.entries.forEachIndexed { i, entry ->
            val center = left + slot * (entry.x + 0.5f)
            val barTop = bottom - (bottom - yOf(entry.y)) * phase
            paint.color = set.barColors[i % set.barColors.size]
            canvas.drawRect(center - half, barTop, center + half, bottom, paint)
            paint.color = set.valueTextColor
            canvas.drawText(set.valueFormatter.getBarLabel(entry), center, barTop - textPx / 3, paint)
            xAxis.valueFormatter?.takeIf { i % labelStep == 0 }?.let {
                paint.color = xAxis.textColor
                canvas.drawText(it.getFormattedValue(entry.x), center, height - textPx / 3, paint)
            }
        }
    }
}
