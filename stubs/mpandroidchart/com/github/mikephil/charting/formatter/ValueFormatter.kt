/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry reachable here
 * serves: own code with only the members DashboardFragment calls. See README.md.
 */
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.data.BarEntry

/** Turns chart values into label text: bar values above the bars, axis positions below them. */
open class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()

    open fun getBarLabel(barEntry: BarEntry): String = getFormattedValue(barEntry.y)
}

/** Labels the x axis by bar index: position i shows labels[i], other positions nothing. */
class IndexAxisValueFormatter(private val labels: List<String>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = labels.getOrElse(value.toInt()) { "" }
}
