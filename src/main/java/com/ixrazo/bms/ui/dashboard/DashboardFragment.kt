/*
 * Shows live battery data from BleService in one of two dashboard layouts, picked by a stored
 * protocol setting when the view is created. onCreateView inflates exactly one of two view
 * bindings, and onViewCreated checks which binding exists to set up the matching bar chart and
 * LiveData observers. Each observer passes new values to an update method that writes text,
 * colors, chips and chart data into that binding. Both layouts share one cell-chart helper and the
 * cellChartInitialized flag, which onDestroyView resets together with both bindings.
 */
package com.ixrazo.bms.ui.dashboard

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.material.chip.Chip
import com.ixrazo.bms.ble.BleService
import com.ixrazo.bms.ble.BmsBasicInfo
import com.ixrazo.bms.ble.ProtectionFlag
import com.ixrazo.bms.ble.SmartBmsState
import com.ixrazo.bms.data.AppPreferences
import com.ixrazo.bms.databinding.FragmentDashboard123bmsBinding
import com.ixrazo.bms.databinding.FragmentDashboardBinding
import kotlin.math.abs

class DashboardFragment : Fragment() {

    /**
     * Assigned in onCreateView before any observer is registered, so the update methods can read
     * the temperature unit from it.
     */
    private lateinit var prefs: AppPreferences
    /**
     * Lets the cell chart animate only on its first data set for each view; later updates just
     * redraw. Shared by both layouts because only one of them is ever inflated at a time.
     */
    private var cellChartInitialized = false

    // Use whichever binding matches the active protocol
    private var _pqBinding: FragmentDashboardBinding? = null
    /**
     * Exactly one of the two bindings is non-null while a view exists; every method that reads a
     * binding returns early when its own binding is null.
     */
    private var _bmsBinding: FragmentDashboard123bmsBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        prefs = AppPreferences(requireContext())
        // The protocol setting is read only here, so a change to it appears only after the view is
        // created again.
        return if (prefs.is123Bms()) {
            _bmsBinding = FragmentDashboard123bmsBinding.inflate(inflater, container, false)
            _bmsBinding!!.root
        } else {
            _pqBinding = FragmentDashboardBinding.inflate(inflater, container, false)
            _pqBinding!!.root
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-null binding, not a second read of the setting, decides which chart and
        // observers are set up, so setup always matches the layout that was inflated.
        if (_bmsBinding != null) {
            setup123BmsChart()
            observe123BmsData()
        } else {
            setupCellChart()
            observePqData()
        }
    }

    // =========================================================================
    // PQ Protocol Observers
    // =========================================================================

    private fun observePqData() {
        // Observers use viewLifecycleOwner, so they stop when the view is destroyed. Null values
        // are skipped, and the last values shown stay on screen.
        val b = _pqBinding ?: return
        BleService.connectionState.observe(viewLifecycleOwner) { state ->
            updateConnectionBadgePq(state)
        }
        BleService.basicInfo.observe(viewLifecycleOwner) { info ->
            info?.let { updatePqDashboard(it) }
        }
        BleService.cellVoltages.observe(viewLifecycleOwner) { voltages ->
            voltages?.let { updatePqCellChart(it) }
        }
        BleService.hardwareInfo.observe(viewLifecycleOwner) { hw ->
            hw?.let { b.tvHardwareVersion.text = it.hardwareVersion }
        }
    }

    private fun updateConnectionBadgePq(state: BleService.ConnectionState) {
        val b = _pqBinding ?: return
        // The when covers every ConnectionState value, so adding a new state means adding a branch
        // here and in updateConnectionBadge123.
        val (text, color) = when (state) {
            BleService.ConnectionState.CONNECTED -> "Connected" to "#4CAF50"
            BleService.ConnectionState.CONNECTING -> "Connecting..." to "#FF9800"
            BleService.ConnectionState.RECONNECTING -> "Reconnecting..." to "#FF9800"
            BleService.ConnectionState.SCANNING -> "Scanning..." to "#2196F3"
            BleService.ConnectionState.DISCONNECTED -> "Disconnected" to "#F44336"
        }
        b.tvConnectionStatus.text = text
        b.tvConnectionStatus.setTextColor(Color.parseColor(color))
    }

    private fun updatePqDashboard(info: BmsBasicInfo) {
        val b = _pqBinding ?: return
        // Any unit value other than "C" is shown in Fahrenheit.
        val isCelsius = prefs.temperatureUnit == "C"

        // SOC
        b.progressSoc.progress = info.soc
        b.tvSocPercent.text = "${info.soc}%"
        // Checked from the top down, so the first band reached applies; for example, a soc of 65
        // fails 80 and passes 60, giving "Good".
        b.tvSocLabel.text = when {
            info.soc >= 80 -> "Excellent"
            info.soc >= 60 -> "Good"
            info.soc >= 40 -> "Fair"
            info.soc >= 20 -> "Low"
            else -> "Critical"
        }

        // Status
        b.tvBatteryStatus.text = info.statusText
        // The color depends on the exact status string; any text besides the two listed gets the
        // grey default.
        b.tvBatteryStatus.setTextColor(
            Color.parseColor(
                when (info.statusText) {
                    "Charging" -> "#4CAF50"
                    "Discharging" -> "#2196F3"
                    else -> "#9E9E9E"
                }
            )
        )

        // Voltage
        b.tvVoltage.text = String.format("%.2f V", info.packVoltage)

        // Current
        val currentAbs = abs(info.current)
        // A dead band of ±0.1 A counts as idle; for example, 0.05 A sets neither flag, so the
        // arrow is "─" and the grey color is used.
        val goingIn = info.current > 0.1
        val goingOut = info.current < -0.1
        val arrowText = when {
            goingIn -> "▲"
            goingOut -> "▼"
            else -> "─"
        }
        val currentDirColor = Color.parseColor(
            when {
                goingIn -> "#4CAF50"
                goingOut -> "#F44336"
                else -> "#9E9E9E"
            }
        )
        val directionText = when {
            goingIn -> "Charging"
            goingOut -> "Discharging"
            else -> "Current"
        }
        // The magnitude is shown without a sign; direction is shown only by the arrow, its color
        // and the label.
        b.tvCurrent.text = String.format("%.2f A", currentAbs)
        b.tvCurrentArrow.text = arrowText
        b.tvCurrentArrow.setTextColor(currentDirColor)
        b.tvCurrentDirection.text = directionText
        b.tvCurrentDirection.setTextColor(currentDirColor)

        // Power
        val powerAbs = abs(info.powerWatts)
        // Power is shown as a magnitude and reuses the arrow and color worked out from the
        // current, not from the sign of the power.
        b.tvPower.text = String.format("%.1f W", powerAbs)
        b.tvPowerArrow.text = arrowText
        b.tvPowerArrow.setTextColor(currentDirColor)
        b.tvPowerDirection.text = when {
            goingIn -> "Charging"
            goingOut -> "Discharging"
            else -> "Power"
        }
        b.tvPowerDirection.setTextColor(currentDirColor)

        // Capacity
        b.tvRemainCap.text = String.format("%.1f Ah", info.remainCapacity)
        b.tvFullCap.text = String.format("%.1f Ah", info.fullCapacity)
        // The capacity bar shows the SOC percentage, not a ratio computed from the remaining and
        // full capacity.
        b.progressCapacity.progress = info.soc

        // Cycle / SOH
        b.tvCycleCount.text = "${info.cycleCount} cycles"
        b.tvSoh.text = "SOH: ${info.soh}%"

        // Temperature
        if (info.temperatures.isNotEmpty()) {
            // Index 0 is shown as the cell temperature and index 1 as the MOSFET temperature; for
            // example, 25.0 °C becomes 25.0 * 9 / 5 + 32 = 77.0 °F.
            val cellTemp = info.temperatures[0]
            b.tvCellTemp.text = if (isCelsius) {
                String.format("%.1f °C", cellTemp)
            } else {
                String.format("%.1f °F", cellTemp * 9 / 5 + 32)
            }
        } else {
            b.tvCellTemp.text = "N/A"
        }
        // With only one reading, the MOSFET text is left as it was, unlike the cell text, which
        // falls back to "N/A".
        if (info.temperatures.size > 1) {
            val mosTemp = info.temperatures[1]
            b.tvMosfetTemp.text = if (isCelsius) {
                String.format("%.1f °C", mosTemp)
            } else {
                String.format("%.1f °F", mosTemp * 9 / 5 + 32)
            }
        }

        // FET chips
        b.chipChargeFet.isChecked = info.chargeFetOn
        b.chipDischargeFet.isChecked = info.dischargeFetOn

        // Balancing
        val balancingCells = (0 until info.cellCount)
            .filter { (info.balanceBits shr it) and 1L != 0L }
        // Bit i of balanceBits marks cell i, and cells are shown counting from 1; for example,
        // bits 0b101 with 4 cells give "Balancing: cells 1, 3". Bits at or above cellCount are
        // ignored.
        b.tvBalancing.text = if (balancingCells.isEmpty()) "All balanced"
        else "Balancing: cells ${balancingCells.map { it + 1 }.joinToString(", ")}"

        // Firmware / date
        b.tvFirmware.text = "FW: ${info.softwareVersion}"
        b.tvManufDate.text = "Mfg: ${info.manufactureDate}"

        // Protection flags
        updatePqProtectionFlags(info.protectionFlags)
    }

    private fun updatePqProtectionFlags(flags: List<ProtectionFlag>) {
        val b = _pqBinding ?: return
        // The chip group is emptied first so that repeated updates replace the chips instead of
        // adding to them.
        b.chipGroupAlerts.removeAllViews()
        // An empty flag list still shows one neutral chip, so the alert area is never blank.
        if (flags.isEmpty()) {
            val chip = Chip(requireContext()).apply {
                text = "No alerts"
                setChipBackgroundColorResource(
                    com.google.android.material.R.color.material_dynamic_secondary90
                )
                isClickable = false
            }
            b.chipGroupAlerts.addView(chip)
        } else {
            flags.forEach { flag ->
                val chip = Chip(requireContext()).apply {
                    // Each flag is shown by its name as it stands, with one red chip per flag.
                    text = flag.name
                    setTextColor(Color.WHITE)
                    chipBackgroundColor =
                        android.content.res.ColorStateList.valueOf(Color.parseColor("#F44336"))
                    isClickable = false
                }
                b.chipGroupAlerts.addView(chip)
            }
        }
    }

    // =========================================================================
    // PQ Cell Chart
    // =========================================================================

    private fun setupCellChart() {
        val b = _pqBinding ?: return
        b.barChartCells.apply {
            description.isEnabled = false
            legend.isEnabled = false
            setTouchEnabled(false)
            xAxis.textColor = Color.WHITE
            axisLeft.textColor = Color.WHITE
            axisRight.isEnabled = false
            xAxis.setDrawGridLines(false)
            axisLeft.setDrawGridLines(true)
            axisLeft.gridColor = Color.parseColor("#33FFFFFF")
            setBackgroundColor(Color.TRANSPARENT)
            // The left axis is fixed to 2.8–3.7 V rather than scaled to the data, so small spreads
            // between cells stay in one frame.
            axisLeft.axisMinimum = 2.8f
            axisLeft.axisMaximum = 3.7f
        }
    }

    private fun updatePqCellChart(voltages: List<Double>) {
        val b = _pqBinding ?: return
        // An empty list leaves the previous chart and labels in place.
        if (voltages.isEmpty()) return
        updateCellChartCommon(b.barChartCells, b.tvCellDelta, b.tvMinCell, b.tvMaxCell, voltages)
    }

    // =========================================================================
    // 123bms Protocol Observers
    // =========================================================================

    private fun observe123BmsData() {
        // Connection badge is observed independently of the state updates
        BleService.connectionState.observe(viewLifecycleOwner) { state ->
            updateConnectionBadge123(state)
        }
        // Only a non-null state triggers an update; the whole 123bms dashboard redraws from one
        // state object.
        BleService.smartBmsState.observe(viewLifecycleOwner) { state ->
            state?.let { update123BmsDashboard(it) }
        }
    }

    private fun updateConnectionBadge123(state: BleService.ConnectionState) {
        val b = _bmsBinding ?: return
        val (text, color) = when (state) {
            BleService.ConnectionState.CONNECTED -> "Connected" to "#4CAF50"
            BleService.ConnectionState.CONNECTING -> "Connecting..." to "#FF9800"
            BleService.ConnectionState.RECONNECTING -> "Reconnecting..." to "#FF9800"
            BleService.ConnectionState.SCANNING -> "Scanning..." to "#2196F3"
            BleService.ConnectionState.DISCONNECTED -> "Disconnected" to "#F44336"
        }
        b.tvConnectionStatus.text = text
        b.tvConnectionStatus.setTextColor(Color.parseColor(color))
    }

    private fun update123BmsDashboard(state: SmartBmsState) {
        val b = _bmsBinding ?: return
        val isCelsius = prefs.temperatureUnit == "C"

        // SOC
        if (state.soc >= 0) {
            b.progressSoc.progress = state.soc
            b.tvSocPercent.text = "${state.soc}%"
            b.tvSocLabel.text = when {
                state.soc >= 80 -> "Excellent"
                state.soc >= 60 -> "Good"
                state.soc >= 40 -> "Fair"
                state.soc >= 20 -> "Low"
                else -> "Critical"
            }
        }

        // Status
        b.tvBatteryStatus.text = state.statusText
        b.tvBatteryStatus.setTextColor(
            Color.parseColor(
                when (state.statusText) {
                    "Charging" -> "#4CAF50"
                    "Discharging" -> "#2196F3"
                    else -> "#9E9E9E"
                }
            )
        )
        // Only a positive value updates the summary line; zero or less leaves the old text.
        if (state.energyStored > 0) {
            b.tvEnergyStored.text = "${state.energyStored} Wh stored"
        }

        // Voltage
        if (!state.packVoltage.isNaN()) {
            b.tvVoltage.text = String.format("%.2f V", state.packVoltage)
        }

        // Net Current
        val netA = if (state.netCurrent.isNaN()) 0.0 else state.netCurrent
        val absCurrent = abs(netA)
        b.tvCurrent.text = String.format("%.2f A", absCurrent)
        // Power is written as given, with any sign, while the current is written as a magnitude.
        b.tvPower.text = String.format("%.1f W", state.powerWatts)
        // Uses the same ±0.1 A dead band as the other layout.
        val goingIn = netA > 0.1
        val goingOut = netA < -0.1
        val arrow = when {
            goingIn -> "▲"
            goingOut -> "▼"
            else -> "─"
        }
        val dirColor = Color.parseColor(
            when {
                goingIn -> "#4CAF50"
                goingOut -> "#F44336"
                else -> "#9E9E9E"
            }
        )
        b.tvCurrentArrow.text = arrow
        b.tvCurrentArrow.setTextColor(dirColor)
        b.tvCurrentDirection.text = when {
            goingIn -> "Charging"
            goingOut -> "Discharging"
            else -> "Net Current"
        }
        b.tvCurrentDirection.setTextColor(dirColor)

        // Power
        b.tvPowerArrow.text = arrow
        b.tvPowerArrow.setTextColor(dirColor)
        b.tvPowerDirection.text = when {
            goingIn -> "Charging"
            goingOut -> "Discharging"
            else -> "Power"
        }
        b.tvPowerDirection.setTextColor(dirColor)

        // I1/I2 detail
        val c1 = if (state.current1.isNaN()) 0.0 else state.current1
        val c2 = if (state.current2.isNaN()) 0.0 else state.current2
        b.tvCurrentDetail.text = String.format("I1: %.2fA / I2: %.2fA", c1, c2)

        // Temperature
        if (state.tempLow != Int.MIN_VALUE) {
            val lowC = state.tempLow
            val highC = state.tempHigh
            if (isCelsius) {
                b.tvTempRange.text = String.format("%d - %d°C", lowC, highC)
            } else {
                // Converted in floating point, then truncated by toInt; for example, 21 °C gives
                // 69.8, shown as 69 °F.
                b.tvTempRange.text =
                    String.format("%d - %d°F", (lowC * 9.0 / 5 + 32).toInt(), (highC * 9.0 / 5 + 32).toInt())
            }
            b.tvTempDetail.text = "Lo: #${state.tempLowCell}  Hi: #${state.tempHighCell}"
        }

        // Cell chart
        val cellVoltages = state.cellVoltagesList()
        if (cellVoltages.isNotEmpty()) {
            // Only called with a non-empty list, so with no cell list the chart and its labels
            // keep their earlier contents.
            updateCellChartCommon(
                b.barChartCells,
                b.tvCellDelta,
                b.tvMinCell,
                b.tvMaxCell,
                cellVoltages
            )
        }
        // Override delta and min/max from the reported low/high cell values if available
        if (!state.cellVLow.isNaN() && !state.cellVHigh.isNaN()) {
            val deltaMv = (state.cellVHigh - state.cellVLow) * 1000.0
            b.tvCellDelta.text = String.format("%.1f mV", deltaMv)
            val deltaColor = when {
                deltaMv > 50 -> "#F44336"; deltaMv > 20 -> "#FF9800"; else -> "#4CAF50"
            }
            b.tvCellDelta.setTextColor(Color.parseColor(deltaColor))
            b.tvMinCell.text =
                String.format("Lo: %.3fV (#%d)", state.cellVLow, state.cellLowNum)
            b.tvMaxCell.text =
                String.format("Hi: %.3fV (#%d)", state.cellVHigh, state.cellHighNum)
        }

        // Energy details
        b.tvEnergyStoredDetail.text = "${state.energyStored} Wh"
        b.tvTodayConsumed.text = "${state.eTodayConsumed} Wh"
        b.tvTotalCollected.text = "${state.totalCollected} Wh"
        b.tvTotalConsumed.text = "${state.totalConsumed} Wh"

        // Charge/discharge permission chips
        b.chipChargeAllowed.isChecked = state.chargeAllowed
        b.chipDischargeAllowed.isChecked = state.dischargeAllowed

        // Alert flags
        val alertFlags = state.alertFlags
        // Same chip pattern as updatePqProtectionFlags: clear first, then one neutral chip or one
        // red chip per flag.
        b.chipGroupAlerts.removeAllViews()
        if (alertFlags.isEmpty()) {
            val chip = Chip(requireContext()).apply {
                text = "No alerts"
                setChipBackgroundColorResource(
                    com.google.android.material.R.color.material_dynamic_secondary90
                )
                isClickable = false
            }
            b.chipGroupAlerts.addView(chip)
        } else {
            alertFlags.forEach { flag ->
                val chip = Chip(requireContext()).apply {
                    text = flag.name
                    setTextColor(Color.WHITE)
                    chipBackgroundColor =
                        android.content.res.ColorStateList.valueOf(Color.parseColor("#F44336"))
                    isClickable = false
                }
                b.chipGroupAlerts.addView(chip)
            }
        }
    }

    private fun setup123BmsChart() {
        val b = _bmsBinding ?: return
        // Applies the same chart settings as setupCellChart, to the 123bms layout's chart.
        b.barChartCells.apply {
            description.isEnabled = false
            legend.isEnabled = false
            setTouchEnabled(false)
            xAxis.textColor = Color.WHITE
            axisLeft.textColor = Color.WHITE
            axisRight.isEnabled = false
            xAxis.setDrawGridLines(false)
            axisLeft.setDrawGridLines(true)
            axisLeft.gridColor = Color.parseColor("#33FFFFFF")
            setBackgroundColor(Color.TRANSPARENT)
            axisLeft.axisMinimum = 2.8f
            axisLeft.axisMaximum = 3.7f
        }
    }

    // =========================================================================
    // Shared Chart Update Helper
    // =========================================================================

    private fun updateCellChartCommon(
        chart: BarChart,
        tvDelta: TextView,
        tvMin: TextView,
        tvMax: TextView,
        voltages: List<Double>
    ) {
        if (voltages.isEmpty()) return

        // Both layouts pass a non-empty list, so min() and max() have values; the early return
        // covers any other caller.
        val min = voltages.min()
        val max = voltages.max()
        val entries = voltages.mapIndexed { index, v -> BarEntry(index.toFloat(), v.toFloat()) }

        // The first matching rule wins. When the spread is over 20 mV, cells within 5 mV of the
        // highest or lowest value are marked first, and only then do the 3.0 V and 3.2 V limits
        // apply. For example, with 3.30, 3.35 and 3.28 V the spread is 0.07 V, so 3.35 takes the
        // first color, 3.28 the second, and 3.30 falls through to the last.
        val colors = voltages.map { v ->
            when {
                v >= max - 0.005 && (max - min) > 0.02 -> Color.parseColor("#FF9800")
                v <= min + 0.005 && (max - min) > 0.02 -> Color.parseColor("#F44336")
                v < 3.0 -> Color.parseColor("#F44336")
                v < 3.2 -> Color.parseColor("#FF9800")
                else -> Color.parseColor("#4CAF50")
            }
        }

        val dataSet = BarDataSet(entries, "Cell Voltages").apply {
            setColors(colors)
            valueTextColor = Color.WHITE
            valueTextSize = 8f
            valueFormatter =
                object : ValueFormatter() {
                    // Bar labels show three decimals, that is, millivolt resolution.
                    override fun getBarLabel(barEntry: BarEntry): String =
                        String.format("%.3f", barEntry.y)
                }
        }

        // X labels run C1 to Cn in list order, so bar index i is cell i + 1.
        chart.xAxis.valueFormatter = IndexAxisValueFormatter(
            voltages.indices.map { "C${it + 1}" }
        )
        // The label count is set to the number of cells so the chart can give each bar its own
        // label.
        chart.xAxis.setLabelCount(voltages.size)

        val barData = BarData(dataSet).apply { barWidth = 0.7f }
        chart.data = barData

        // Animation runs once per view. Later updates only redraw, so bars do not re-animate on
        // every data update.
        if (!cellChartInitialized) {
            cellChartInitialized = true
            chart.animateY(400)
        } else {
            chart.invalidate()
        }

        // The spread is shown in millivolts with the same 50 and 20 mV color bands as the 123bms
        // override.
        val deltaMv = (max - min) * 1000.0
        tvDelta.text = String.format("%.1f mV", deltaMv)
        val deltaColor = when {
            deltaMv > 50 -> "#F44336"; deltaMv > 20 -> "#FF9800"; else -> "#4CAF50"
        }
        tvDelta.setTextColor(Color.parseColor(deltaColor))
        tvMin.text = String.format("Min: %.3f V", min)
        tvMax.text = String.format("Max: %.3f V", max)
    }

    /**
     * Clearing both bindings makes any late update return early. Resetting the flag makes the next
     * view's chart animate again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _pqBinding = null
        _bmsBinding = null
        cellChartInitialized = false
    }
}
