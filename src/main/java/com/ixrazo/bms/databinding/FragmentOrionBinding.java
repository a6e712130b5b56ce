/*
 * Holds direct references to the views of the fragment_orion layout: two MaterialCardView
 * containers and eight text views under a ScrollView root. inflate builds the tree from
 * R.layout.fragment_orion, optionally adds it to a parent, and hands it to bind, which looks up
 * all ten children by ID before casting the root and calling the private constructor. Both cards
 * are bound together, so which of them is shown is left to callers.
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

/**
 * Final with a private constructor; bind is the only way to obtain an instance.
 */
public final class FragmentOrionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Both cards are required by bind, so the layout must contain each of them even when only one is
   * shown.
   */
  @NonNull
  public final MaterialCardView cardOrionMain;

  @NonNull
  public final MaterialCardView cardOrionNotConfigured;

  @NonNull
  public final TextView tvOrionCurrent;

  @NonNull
  public final TextView tvOrionDeviceName;

  @NonNull
  public final TextView tvOrionError;

  @NonNull
  public final TextView tvOrionPower;

  @NonNull
  public final TextView tvOrionState;

  @NonNull
  public final TextView tvOrionUpdated;

  @NonNull
  public final TextView tvOrionVin;

  @NonNull
  public final TextView tvOrionVout;

  /**
   * Parameters follow the alphabetical order of the fields and of the lookups in bind; the call in
   * bind passes them by position, so the orders have to stay in step.
   */
  private FragmentOrionBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView cardOrionMain,
      @NonNull MaterialCardView cardOrionNotConfigured, @NonNull TextView tvOrionCurrent,
      @NonNull TextView tvOrionDeviceName, @NonNull TextView tvOrionError,
      @NonNull TextView tvOrionPower, @NonNull TextView tvOrionState,
      @NonNull TextView tvOrionUpdated, @NonNull TextView tvOrionVin,
      @NonNull TextView tvOrionVout) {
    this.rootView = rootView;
    this.cardOrionMain = cardOrionMain;
    this.cardOrionNotConfigured = cardOrionNotConfigured;
    this.tvOrionCurrent = tvOrionCurrent;
    this.tvOrionDeviceName = tvOrionDeviceName;
    this.tvOrionError = tvOrionError;
    this.tvOrionPower = tvOrionPower;
    this.tvOrionState = tvOrionState;
    this.tvOrionUpdated = tvOrionUpdated;
    this.tvOrionVin = tvOrionVin;
    this.tvOrionVout = tvOrionVout;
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
   * With no parent the root is inflated detached and its layout parameters are not resolved
   * against any container.
   */
  @NonNull
  public static FragmentOrionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true parent must be non-null, since addView is called on it directly.
   */
  @NonNull
  public static FragmentOrionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build fitting layout parameters; the false
    // argument keeps it from attaching here.
    View root = inflater.inflate(R.layout.fragment_orion, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, so a tree that then fails to bind stays inside parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ScrollView, though that cast runs only once all ten lookups have succeeded.
   */
  @NonNull
  public static FragmentOrionBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported.
    int id;
    // Each break leaves this labeled block at once, so id keeps the ID of the failed lookup.
    missingId: {
      id = R.id.card_orion_main;
      // A null result means no descendant of rootView carries this ID; a view of another class
      // under it throws ClassCastException at this assignment.
      MaterialCardView cardOrionMain = ViewBindings.findChildViewById(rootView, id);
      if (cardOrionMain == null) {
        break missingId;
      }

      id = R.id.card_orion_not_configured;
      MaterialCardView cardOrionNotConfigured = ViewBindings.findChildViewById(rootView, id);
      if (cardOrionNotConfigured == null) {
        break missingId;
      }

      id = R.id.tv_orion_current;
      TextView tvOrionCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvOrionCurrent == null) {
        break missingId;
      }

      id = R.id.tv_orion_device_name;
      TextView tvOrionDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvOrionDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_orion_error;
      TextView tvOrionError = ViewBindings.findChildViewById(rootView, id);
      if (tvOrionError == null) {
        break missingId;
      }

      id = R.id.tv_orion_power;
      TextView tvOrionPower = ViewBindings.findChildViewById(rootView, id);
      if (tvOrionPower == null) {
        break missingId;
      }

      id = R.id.tv_orion_state;
      TextView tvOrionState = ViewBindings.findChildViewById(rootView, id);
      if (tvOrionState == null) {
        break missingId;
      }

      id = R.id.tv_orion_updated;
      TextView tvOrionUpdated = ViewBindings.findChildViewById(rootView, id);
      if (tvOrionUpdated == null) {
        break missingId;
      }

      id = R.id.tv_orion_vin;
      TextView tvOrionVin = ViewBindings.findChildViewById(rootView, id);
      if (tvOrionVin == null) {
        break missingId;
      }

      id = R.id.tv_orion_vout;
      TextView tvOrionVout = ViewBindings.findChildViewById(rootView, id);
      if (tvOrionVout == null) {
        break missingId;
      }

      // Reached only when every lookup has returned a view.
      return new FragmentOrionBinding((ScrollView) rootView, cardOrionMain,
          cardOrionNotConfigured, tvOrionCurrent, tvOrionDeviceName, tvOrionError, tvOrionPower,
          tvOrionState, tvOrionUpdated, tvOrionVin, tvOrionVout);
    }
    // If several views are missing, only the first in lookup order is named; with card_orion_main
    // and tv_orion_vout both absent, the message names card_orion_main.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException even though nothing was dereferenced; its message
    // carries the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
