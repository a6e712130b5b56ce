/*
 * Inflates or wraps the 123SmartBMS dashboard layout and exposes its views as typed fields. Both
 * inflate overloads end in bind, which looks each child up by id in a fixed order inside a labeled
 * block and passes the views, plus the root cast to ScrollView, to the private constructor. On the
 * first lookup that returns null the block is left, and the id variable, still holding that
 * lookup's id, feeds the exception message. An instance holds only these view references and does
 * no work after construction.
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
 * Holds the 123SmartBMS dashboard layout's views, each looked up once in bind. Every field is
 * final and non-null, because bind throws rather than build an instance with a child missing.
 */
public final class FragmentDashboard123bmsBinding implements ViewBinding {
  /**
   * Kept private and handed out by getRoot; it is the same view passed to bind, so it is the
   * layout's own root, not any parent the layout was attached to.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below is assigned once in the constructor from the matching bind lookup, and
   * its name follows the layout id with underscores turned to camel case, e.g. tv_cell_delta
   * becomes tvCellDelta.
   */
  @NonNull
  public final BarChart barChartCells;

  @NonNull
  public final Chip chipChargeAllowed;

  @NonNull
  public final Chip chipDischargeAllowed;

  @NonNull
  public final ChipGroup chipGroupAlerts;

  @NonNull
  public final ProgressBar progressSoc;

  @NonNull
  public final TextView tvBatteryStatus;

  @NonNull
  public final TextView tvCellDelta;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvCurrent;

  @NonNull
  public final TextView tvCurrentArrow;

  @NonNull
  public final TextView tvCurrentDetail;

  @NonNull
  public final TextView tvCurrentDirection;

  @NonNull
  public final TextView tvEnergyStored;

  @NonNull
  public final TextView tvEnergyStoredDetail;

  @NonNull
  public final TextView tvMaxCell;

  @NonNull
  public final TextView tvMinCell;

  @NonNull
  public final TextView tvPower;

  @NonNull
  public final TextView tvPowerArrow;

  @NonNull
  public final TextView tvPowerDirection;

  @NonNull
  public final TextView tvSocLabel;

  @NonNull
  public final TextView tvSocPercent;

  @NonNull
  public final TextView tvTempDetail;

  @NonNull
  public final TextView tvTempRange;

  @NonNull
  public final TextView tvTodayConsumed;

  @NonNull
  public final TextView tvTotalCollected;

  @NonNull
  public final TextView tvTotalConsumed;

  @NonNull
  public final TextView tvVoltage;

  /**
   * Private, so bind is the only way to build one. Parameters come in the same order as the
   * lookups and as the call in bind; many share the TextView type, so two swapped arguments would
   * still compile and bind the wrong view.
   */
  private FragmentDashboard123bmsBinding(@NonNull ScrollView rootView,
      @NonNull BarChart barChartCells, @NonNull Chip chipChargeAllowed,
      @NonNull Chip chipDischargeAllowed, @NonNull ChipGroup chipGroupAlerts,
      @NonNull ProgressBar progressSoc, @NonNull TextView tvBatteryStatus,
      @NonNull TextView tvCellDelta, @NonNull TextView tvConnectionStatus,
      @NonNull TextView tvCurrent, @NonNull TextView tvCurrentArrow,
      @NonNull TextView tvCurrentDetail, @NonNull TextView tvCurrentDirection,
      @NonNull TextView tvEnergyStored, @NonNull TextView tvEnergyStoredDetail,
      @NonNull TextView tvMaxCell, @NonNull TextView tvMinCell, @NonNull TextView tvPower,
      @NonNull TextView tvPowerArrow, @NonNull TextView tvPowerDirection,
      @NonNull TextView tvSocLabel, @NonNull TextView tvSocPercent, @NonNull TextView tvTempDetail,
      @NonNull TextView tvTempRange, @NonNull TextView tvTodayConsumed,
      @NonNull TextView tvTotalCollected, @NonNull TextView tvTotalConsumed,
      @NonNull TextView tvVoltage) {
    this.rootView = rootView;
    this.barChartCells = barChartCells;
    this.chipChargeAllowed = chipChargeAllowed;
    this.chipDischargeAllowed = chipDischargeAllowed;
    this.chipGroupAlerts = chipGroupAlerts;
    this.progressSoc = progressSoc;
    this.tvBatteryStatus = tvBatteryStatus;
    this.tvCellDelta = tvCellDelta;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvCurrent = tvCurrent;
    this.tvCurrentArrow = tvCurrentArrow;
    this.tvCurrentDetail = tvCurrentDetail;
    this.tvCurrentDirection = tvCurrentDirection;
    this.tvEnergyStored = tvEnergyStored;
    this.tvEnergyStoredDetail = tvEnergyStoredDetail;
    this.tvMaxCell = tvMaxCell;
    this.tvMinCell = tvMinCell;
    this.tvPower = tvPower;
    this.tvPowerArrow = tvPowerArrow;
    this.tvPowerDirection = tvPowerDirection;
    this.tvSocLabel = tvSocLabel;
    this.tvSocPercent = tvSocPercent;
    this.tvTempDetail = tvTempDetail;
    this.tvTempRange = tvTempRange;
    this.tvTodayConsumed = tvTodayConsumed;
    this.tvTotalCollected = tvTotalCollected;
    this.tvTotalConsumed = tvTotalConsumed;
    this.tvVoltage = tvVoltage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the stored root, typed as ScrollView to narrow the View that ViewBinding declares.
    return rootView;
  }

  @NonNull
  public static FragmentDashboard123bmsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container to take layout parameters from, so the root's
    // layout attributes from the XML are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboard123bmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false because inflate with true returns the parent rather than the
    // layout root, and bind needs the root; the attach, when asked for, is done by hand just
    // after.
    View root = inflater.inflate(R.layout.fragment_dashboard_123bms, parent, false);
    // A true attachToParent requires a non-null parent; with null, the addView call throws a
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an already-inflated 123SmartBMS dashboard layout, whose root must be a ScrollView; the
   * first missing child is reported by its resource name.
   */
  @NonNull
  public static FragmentDashboard123bmsBinding bind(@NonNull View rootView) {
    // Declared before the block so that, after a break, it still holds the id of the lookup that
    // failed.
    int id;
    // The labeled block works as a jump: each failed lookup breaks to the code after it, and the
    // return at its end is the only way out when all views are found.
    missingId: {
      // Lookup order decides which view is named when several are missing: with bar_chart_cells
      // and tv_voltage both absent, this first check breaks and the message names bar_chart_cells.
      id = R.id.bar_chart_cells;
      // The lookup returns null when no view under the root carries the id, which is what each
      // check below tests.
      BarChart barChartCells = ViewBindings.findChildViewById(rootView, id);
      if (barChartCells == null) {
        break missingId;
      }

      id = R.id.chip_charge_allowed;
      Chip chipChargeAllowed = ViewBindings.findChildViewById(rootView, id);
      if (chipChargeAllowed == null) {
        break missingId;
      }

      id = R.id.chip_discharge_allowed;
      Chip chipDischargeAllowed = ViewBindings.findChildViewById(rootView, id);
      if (chipDischargeAllowed == null) {
        break missingId;
      }

      id = R.id.chip_group_alerts;
      ChipGroup chipGroupAlerts = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupAlerts == null) {
        break missingId;
      }

      id = R.id.progress_soc;
      ProgressBar progressSoc = ViewBindings.findChildViewById(rootView, id);
      if (progressSoc == null) {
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

      id = R.id.tv_current_detail;
      TextView tvCurrentDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentDetail == null) {
        break missingId;
      }

      id = R.id.tv_current_direction;
      TextView tvCurrentDirection = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentDirection == null) {
        break missingId;
      }

      id = R.id.tv_energy_stored;
      TextView tvEnergyStored = ViewBindings.findChildViewById(rootView, id);
      if (tvEnergyStored == null) {
        break missingId;
      }

      id = R.id.tv_energy_stored_detail;
      TextView tvEnergyStoredDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvEnergyStoredDetail == null) {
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

      id = R.id.tv_temp_detail;
      TextView tvTempDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvTempDetail == null) {
        break missingId;
      }

      id = R.id.tv_temp_range;
      TextView tvTempRange = ViewBindings.findChildViewById(rootView, id);
      if (tvTempRange == null) {
        break missingId;
      }

      id = R.id.tv_today_consumed;
      TextView tvTodayConsumed = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayConsumed == null) {
        break missingId;
      }

      id = R.id.tv_total_collected;
      TextView tvTotalCollected = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCollected == null) {
        break missingId;
      }

      id = R.id.tv_total_consumed;
      TextView tvTotalConsumed = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalConsumed == null) {
        break missingId;
      }

      // Last lookup; once it succeeds control falls through to the return, so a layout with every
      // id present never reaches the throw.
      id = R.id.tv_voltage;
      TextView tvVoltage = ViewBindings.findChildViewById(rootView, id);
      if (tvVoltage == null) {
        break missingId;
      }

      // The cast runs only after every child was found; a root that is not a ScrollView then fails
      // with ClassCastException, not with the missing-view message.
      return new FragmentDashboard123bmsBinding((ScrollView) rootView, barChartCells,
          chipChargeAllowed, chipDischargeAllowed, chipGroupAlerts, progressSoc, tvBatteryStatus,
          tvCellDelta, tvConnectionStatus, tvCurrent, tvCurrentArrow, tvCurrentDetail,
          tvCurrentDirection, tvEnergyStored, tvEnergyStoredDetail, tvMaxCell, tvMinCell, tvPower,
          tvPowerArrow, tvPowerDirection, tvSocLabel, tvSocPercent, tvTempDetail, tvTempRange,
          tvTodayConsumed, tvTotalCollected, tvTotalConsumed, tvVoltage);
    }
    // Reached only by a break. getResourceName gives the package:type/entry form, so a missing
    // tv_voltage is reported as the app package followed by :id/tv_voltage.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException, so callers see a missing view as an unchecked exception at bind time
    // rather than a null field later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
