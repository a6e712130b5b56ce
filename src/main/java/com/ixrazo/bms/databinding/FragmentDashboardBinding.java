/*
 * Holds direct references to the views of the fragment_dashboard layout so callers can update them
 * without repeated lookups. An instance comes only from bind, which both inflate overloads end in:
 * inflate builds the view tree from R.layout.fragment_dashboard, optionally adds it to a parent,
 * and bind then finds thirty child views by ID and passes them, with the root cast to ScrollView,
 * to the private constructor. Every reference is final and set once, so a binding always points
 * into the one tree it was built from; inflating again yields a new tree and a new binding. If any
 * required child is absent, bind throws rather than returning a partial binding.
 */
package com.ixrazo.bms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.ixrazo.bms.R;

/**
 * Implements ViewBinding so code that only knows that interface can still reach the root through
 * getRoot; the class is final and its one constructor is private.
 */
public final class FragmentDashboardBinding implements ViewBinding {
  /**
   * Kept private and typed as ScrollView; it is reachable only through getRoot, which narrows the
   * ViewBinding return type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A chart view from the MPAndroidChart library; it is the first lookup in bind, so it is the one
   * named when it and other views are all missing.
   */
  @NonNull
  public final BarChart barChartCells;

  @NonNull
  public final Chip chipChargeFet;

  @NonNull
  public final Chip chipDischargeFet;

  /**
   * Only the ChipGroup container itself is bound here; any chips it holds have no fields of their
   * own in this binding.
   */
  @NonNull
  public final ChipGroup chipGroupAlerts;

  /**
   * Plain ProgressBar references; their range and current value come from the layout or from
   * callers, not from this class.
   */
  @NonNull
  public final ProgressBar progressCapacity;

  @NonNull
  public final ProgressBar progressSoc;

  /**
   * The TextView fields below, like all fields here, follow the alphabetical order of their names.
   */
  @NonNull
  public final TextView tvBalancing;

  @NonNull
  public final TextView tvBatteryStatus;

  @NonNull
  public final TextView tvCellDelta;

  @NonNull
  public final TextView tvCellTemp;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvCurrent;

  @NonNull
  public final TextView tvCurrentArrow;

  @NonNull
  public final TextView tvCurrentDirection;

  @NonNull
  public final TextView tvCycleCount;

  @NonNull
  public final TextView tvFirmware;

  @NonNull
  public final TextView tvFullCap;

  @NonNull
  public final TextView tvHardwareVersion;

  @NonNull
  public final TextView tvManufDate;

  @NonNull
  public final TextView tvMaxCell;

  @NonNull
  public final TextView tvMinCell;

  @NonNull
  public final TextView tvMosfetTemp;

  @NonNull
  public final TextView tvPower;

  @NonNull
  public final TextView tvPowerArrow;

  @NonNull
  public final TextView tvPowerDirection;

  @NonNull
  public final TextView tvRemainCap;

  @NonNull
  public final TextView tvSocLabel;

  @NonNull
  public final TextView tvSocPercent;

  @NonNull
  public final TextView tvSoh;

  @NonNull
  public final TextView tvVoltage;

  /**
   * Parameters come in the same order as the fields and as the lookups in bind. Arguments are
   * passed by position, so two swapped TextView arguments would still compile and silently bind
   * the wrong views; a new view has to be added in the same place in all three lists.
   */
  private FragmentDashboardBinding(@NonNull ScrollView rootView, @NonNull BarChart barChartCells,
      @NonNull Chip chipChargeFet, @NonNull Chip chipDischargeFet,
      @NonNull ChipGroup chipGroupAlerts, @NonNull ProgressBar progressCapacity,
      @NonNull ProgressBar progressSoc, @NonNull TextView tvBalancing,
      @NonNull TextView tvBatteryStatus, @NonNull TextView tvCellDelta,
      @NonNull TextView tvCellTemp, @NonNull TextView tvConnectionStatus,
      @NonNull TextView tvCurrent, @NonNull TextView tvCurrentArrow,
      @NonNull TextView tvCurrentDirection, @NonNull TextView tvCycleCount,
      @NonNull TextView tvFirmware, @NonNull TextView tvFullCap,
      @NonNull TextView tvHardwareVersion, @NonNull TextView tvManufDate,
      @NonNull TextView tvMaxCell, @NonNull TextView tvMinCell, @NonNull TextView tvMosfetTemp,
      @NonNull TextView tvPower, @NonNull TextView tvPowerArrow,
      @NonNull TextView tvPowerDirection, @NonNull TextView tvRemainCap,
      @NonNull TextView tvSocLabel, @NonNull TextView tvSocPercent, @NonNull TextView tvSoh,
      @NonNull TextView tvVoltage) {
    // Only stores references; no view is checked or changed here, because bind has already
    // rejected every null.
    this.rootView = rootView;
    this.barChartCells = barChartCells;
    this.chipChargeFet = chipChargeFet;
    this.chipDischargeFet = chipDischargeFet;
    this.chipGroupAlerts = chipGroupAlerts;
    this.progressCapacity = progressCapacity;
    this.progressSoc = progressSoc;
    this.tvBalancing = tvBalancing;
    this.tvBatteryStatus = tvBatteryStatus;
    this.tvCellDelta = tvCellDelta;
    this.tvCellTemp = tvCellTemp;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvCurrent = tvCurrent;
    this.tvCurrentArrow = tvCurrentArrow;
    this.tvCurrentDirection = tvCurrentDirection;
    this.tvCycleCount = tvCycleCount;
    this.tvFirmware = tvFirmware;
    this.tvFullCap = tvFullCap;
    this.tvHardwareVersion = tvHardwareVersion;
    this.tvManufDate = tvManufDate;
    this.tvMaxCell = tvMaxCell;
    this.tvMinCell = tvMinCell;
    this.tvMosfetTemp = tvMosfetTemp;
    this.tvPower = tvPower;
    this.tvPowerArrow = tvPowerArrow;
    this.tvPowerDirection = tvPowerDirection;
    this.tvRemainCap = tvRemainCap;
    this.tvSocLabel = tvSocLabel;
    this.tvSocPercent = tvSocPercent;
    this.tvSoh = tvSoh;
    this.tvVoltage = tvVoltage;
  }

  /**
   * Returns the ScrollView given at construction, the same object on every call.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent is passed, so the root is inflated detached and its layout parameters are not
   * resolved against any container.
   */
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it directly.
   */
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while asking not to attach lets the inflater build layout parameters for the
    // root that suit parent, while the attach decision is left to the next step; the third
    // argument is false whatever attachToParent is.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, so if bind then throws, the incomplete tree is already a
      // child of parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds the needed IDs, not only one from inflate; the root must be
   * a ScrollView, and that cast runs only after all thirty lookups succeed.
   */
  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported.
    int id;
    // A labeled block, not a loop: break missingId skips the return and falls through to the error
    // path with id still holding the ID that was not found.
    missingId: {
      id = R.id.bar_chart_cells;
      // findChildViewById returns null when no descendant of rootView has the ID; its result is
      // cast to the local variable's type, so a view of another class under this ID throws
      // ClassCastException here instead of yielding null.
      BarChart barChartCells = ViewBindings.findChildViewById(rootView, id);
      if (barChartCells == null) {
        break missingId;
      }

      id = R.id.chip_charge_fet;
      Chip chipChargeFet = ViewBindings.findChildViewById(rootView, id);
      if (chipChargeFet == null) {
        break missingId;
      }

      id = R.id.chip_discharge_fet;
      Chip chipDischargeFet = ViewBindings.findChildViewById(rootView, id);
      if (chipDischargeFet == null) {
        break missingId;
      }

      id = R.id.chip_group_alerts;
      ChipGroup chipGroupAlerts = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupAlerts == null) {
        break missingId;
      }

      id = R.id.progress_capacity;
      ProgressBar progressCapacity = ViewBindings.findChildViewById(rootView, id);
      if (progressCapacity == null) {
        break missingId;
      }

      id = R.id.progress_soc;
      ProgressBar progressSoc = ViewBindings.findChildViewById(rootView, id);
      if (progressSoc == null) {
        break missingId;
      }

      // From here on every lookup is a TextView; each failed check leaves id at that view's ID.
      id = R.id.tv_balancing;
      TextView tvBalancing = ViewBindings.findChildViewById(rootView, id);
      if (tvBalancing == null) {
        break missingId;
      }

      id = R.id.tv_battery_status;
      TextView tvBatteryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryStatus == null) {
        break missingId;
      }

      id = R.id.tv_cell_delta;
      TextView tvCellDelta = ViewBindings.findChildViewById(rootView, id);
      if (tvCellDelta == null) {
        break missingId;
      }

      id = R.id.tv_cell_temp;
      TextView tvCellTemp = ViewBindings.findChildViewById(rootView, id);
      if (tvCellTemp == null) {
        break missingId;
      }

      id = R.id.tv_connection_status;
      TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tv_current;
      TextView tvCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrent == null) {
        break missingId;
      }

      id = R.id.tv_current_arrow;
      TextView tvCurrentArrow = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentArrow == null) {
        break missingId;
      }

      id = R.id.tv_current_direction;
      TextView tvCurrentDirection = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentDirection == null) {
        break missingId;
      }

      id = R.id.tv_cycle_count;
      TextView tvCycleCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCycleCount == null) {
        break missingId;
      }

      id = R.id.tv_firmware;
      TextView tvFirmware = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmware == null) {
        break missingId;
      }

      id = R.id.tv_full_cap;
      TextView tvFullCap = ViewBindings.findChildViewById(rootView, id);
      if (tvFullCap == null) {
        break missingId;
      }

      id = R.id.tv_hardware_version;
      TextView tvHardwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvHardwareVersion == null) {
        break missingId;
      }

      id = R.id.tv_manuf_date;
      TextView tvManufDate = ViewBindings.findChildViewById(rootView, id);
      if (tvManufDate == null) {
        break missingId;
      }

      id = R.id.tv_max_cell;
      TextView tvMaxCell = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxCell == null) {
        break missingId;
      }

      id = R.id.tv_min_cell;
      TextView tvMinCell = ViewBindings.findChildViewById(rootView, id);
      if (tvMinCell == null) {
        break missingId;
      }

      id = R.id.tv_mosfet_temp;
      TextView tvMosfetTemp = ViewBindings.findChildViewById(rootView, id);
      if (tvMosfetTemp == null) {
        break missingId;
      }

      id = R.id.tv_power;
      TextView tvPower = ViewBindings.findChildViewById(rootView, id);
      if (tvPower == null) {
        break missingId;
      }

      id = R.id.tv_power_arrow;
      TextView tvPowerArrow = ViewBindings.findChildViewById(rootView, id);
      if (tvPowerArrow == null) {
        break missingId;
      }

      id = R.id.tv_power_direction;
      TextView tvPowerDirection = ViewBindings.findChildViewById(rootView, id);
      if (tvPowerDirection == null) {
        break missingId;
      }

      id = R.id.tv_remain_cap;
      TextView tvRemainCap = ViewBindings.findChildViewById(rootView, id);
      if (tvRemainCap == null) {
        break missingId;
      }

      id = R.id.tv_soc_label;
      TextView tvSocLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSocLabel == null) {
        break missingId;
      }

      id = R.id.tv_soc_percent;
      TextView tvSocPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvSocPercent == null) {
        break missingId;
      }

      id = R.id.tv_soh;
      TextView tvSoh = ViewBindings.findChildViewById(rootView, id);
      if (tvSoh == null) {
        break missingId;
      }

      id = R.id.tv_voltage;
      TextView tvVoltage = ViewBindings.findChildViewById(rootView, id);
      if (tvVoltage == null) {
        break missingId;
      }

      // Reached only when every lookup has returned a view; casting rootView is the last check
      // before the constructor.
      return new FragmentDashboardBinding((ScrollView) rootView, barChartCells, chipChargeFet,
          chipDischargeFet, chipGroupAlerts, progressCapacity, progressSoc, tvBalancing,
          tvBatteryStatus, tvCellDelta, tvCellTemp, tvConnectionStatus, tvCurrent, tvCurrentArrow,
          tvCurrentDirection, tvCycleCount, tvFirmware, tvFullCap, tvHardwareVersion, tvManufDate,
          tvMaxCell, tvMinCell, tvMosfetTemp, tvPower, tvPowerArrow, tvPowerDirection, tvRemainCap,
          tvSocLabel, tvSocPercent, tvSoh, tvVoltage);
    }
    // Turns the numeric ID into its resource name, such as "com.ixrazo.bms:id/tv_soh", so the
    // message shows which view the layout is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported: if both tv_cell_delta and
    // tv_voltage are absent, the break at tv_cell_delta leaves id on it and the message names that
    // one alone.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
