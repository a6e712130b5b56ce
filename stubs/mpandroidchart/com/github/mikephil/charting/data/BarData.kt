/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry reachable here
 * serves: own code with only the members DashboardFragment calls. See README.md.
 */
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

/** One bar: [x] is its slot, [y] its value. */
class BarEntry(val x: Float, val y: Float)

/** The bars of one series; bar i is drawn in the i-th colour, cycling when there are fewer colours. */
class BarDataSet(val entries: List<BarEntry>, val label: String) {
    internal var barColors: List<Int> = listOf(Color.GRAY)
    var valueTextColor: Int = Color.BLACK
    /** In sp. */
    var valueTextSize: Float = 10f
    var valueFormatter: ValueFormatter = ValueFormatter()

    fun setColors(colors: List<Int>) {
        barColors = colors
    }
}

/** What a BarChart shows; [barWidth] is the share of each bar's slot that the bar fills. */
class BarData(val dataSet: BarDataSet) {
    var barWidth: Float = 0.85f
}
