/*
 * Gives typed references to the views of the solar status screen layout, whose root is a
 * ScrollView: two cards and a set of text fields. inflate builds R.layout.fragment_smart_solar and
 * hands the root to bind. bind resolves each child by id in order and returns an instance with
 * every field set, or throws naming the first absent id. The constructor is private, so every
 * instance comes from bind with no null fields.
 */
package com.ixrazo.bms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.ixrazo.bms.R;

public final class FragmentSmartSolarBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is set only through bind's ScrollView cast, so it is never another
   * view type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * This card and cardSolarNotConfigured are separate required views. bind fails if either is
   * absent, even when a screen shows only one of them.
   */
  @NonNull
  public final MaterialCardView cardSolarMain;

  @NonNull
  public final MaterialCardView cardSolarNotConfigured;

  @NonNull
  public final TextView tvSolarBattCurrent;

  @NonNull
  public final TextView tvSolarBattVoltage;

  @NonNull
  public final TextView tvSolarChargeState;

  @NonNull
  public final TextView tvSolarDeviceName;

  @NonNull
  public final TextView tvSolarError;

  @NonNull
  public final TextView tvSolarLoadCurrent;

  @NonNull
  public final TextView tvSolarPower;

  @NonNull
  public final TextView tvSolarUpdated;

  @NonNull
  public final TextView tvSolarYield;

  /**
   * Only assigns references. All arguments have already passed bind's null checks.
   */
  private FragmentSmartSolarBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView cardSolarMain, @NonNull MaterialCardView cardSolarNotConfigured,
      @NonNull TextView tvSolarBattCurrent, @NonNull TextView tvSolarBattVoltage,
      @NonNull TextView tvSolarChargeState, @NonNull TextView tvSolarDeviceName,
      @NonNull TextView tvSolarError, @NonNull TextView tvSolarLoadCurrent,
      @NonNull TextView tvSolarPower, @NonNull TextView tvSolarUpdated,
      @NonNull TextView tvSolarYield) {
    this.rootView = rootView;
    this.cardSolarMain = cardSolarMain;
    this.cardSolarNotConfigured = cardSolarNotConfigured;
    this.tvSolarBattCurrent = tvSolarBattCurrent;
    this.tvSolarBattVoltage = tvSolarBattVoltage;
    this.tvSolarChargeState = tvSolarChargeState;
    this.tvSolarDeviceName = tvSolarDeviceName;
    this.tvSolarError = tvSolarError;
    this.tvSolarLoadCurrent = tvSolarLoadCurrent;
    this.tvSolarPower = tvSolarPower;
    this.tvSolarUpdated = tvSolarUpdated;
    this.tvSolarYield = tvSolarYield;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSmartSolarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSmartSolarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root itself. Attaching is done
    // manually below, and only when requested.
    View root = inflater.inflate(R.layout.fragment_smart_solar, parent, false);
    // A true flag requires a non-null parent, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on a view inflated elsewhere, provided it is a ScrollView and its descendants include
   * all eleven ids below. The root itself is not searched.
   */
  @NonNull
  public static FragmentSmartSolarBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view, which the error names.
    int id;
    missingId: {
      // Order matters only for the error message. For example, if card_solar_main and
      // tv_solar_yield are both missing, card_solar_main is reported, because it is checked first.
      id = R.id.card_solar_main;
      MaterialCardView cardSolarMain = ViewBindings.findChildViewById(rootView, id);
      if (cardSolarMain == null) {
        break missingId;
      }

      id = R.id.card_solar_not_configured;
      MaterialCardView cardSolarNotConfigured = ViewBindings.findChildViewById(rootView, id);
      if (cardSolarNotConfigured == null) {
        break missingId;
      }

      id = R.id.tv_solar_batt_current;
      TextView tvSolarBattCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarBattCurrent == null) {
        break missingId;
      }

      id = R.id.tv_solar_batt_voltage;
      TextView tvSolarBattVoltage = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarBattVoltage == null) {
        break missingId;
      }

      id = R.id.tv_solar_charge_state;
      TextView tvSolarChargeState = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarChargeState == null) {
        break missingId;
      }

      id = R.id.tv_solar_device_name;
      TextView tvSolarDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_solar_error;
      TextView tvSolarError = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarError == null) {
        break missingId;
      }

      id = R.id.tv_solar_load_current;
      TextView tvSolarLoadCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarLoadCurrent == null) {
        break missingId;
      }

      id = R.id.tv_solar_power;
      TextView tvSolarPower = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarPower == null) {
        break missingId;
      }

      id = R.id.tv_solar_updated;
      TextView tvSolarUpdated = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarUpdated == null) {
        break missingId;
      }

      id = R.id.tv_solar_yield;
      TextView tvSolarYield = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarYield == null) {
        break missingId;
      }

      // The unguarded cast makes a non-ScrollView root fail here with ClassCastException instead
      // of the missing-view error.
      return new FragmentSmartSolarBinding((ScrollView) rootView, cardSolarMain,
          cardSolarNotConfigured, tvSolarBattCurrent, tvSolarBattVoltage, tvSolarChargeState,
          tvSolarDeviceName, tvSolarError, tvSolarLoadCurrent, tvSolarPower, tvSolarUpdated,
          tvSolarYield);
    }
    // id still holds the value from the lookup that failed. getResourceName turns it into a
    // readable package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
