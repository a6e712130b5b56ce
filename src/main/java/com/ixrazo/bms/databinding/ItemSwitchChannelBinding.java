/*
 * Holds typed references to one switch channel row: an indicator view, a name label and a
 * SwitchMaterial toggle under a MaterialCardView root. FragmentSwitchPanelBinding.bind calls bind
 * here once per channel row, eight times in all, so any row missing one of these three views makes
 * the whole panel binding fail.
 */
package com.ixrazo.bms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.ixrazo.bms.R;

public final class ItemSwitchChannelBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed only as View, so callers reach just the generic View properties without a cast.
   */
  @NonNull
  public final View chIndicator;

  @NonNull
  public final TextView chName;

  @NonNull
  public final SwitchMaterial chToggle;

  private ItemSwitchChannelBinding(@NonNull MaterialCardView rootView,
      @NonNull View chIndicator, @NonNull TextView chName, @NonNull SwitchMaterial chToggle) {
    this.rootView = rootView;
    this.chIndicator = chIndicator;
    this.chName = chName;
    this.chToggle = chToggle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSwitchChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSwitchChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but the inflater does not attach to it; attaching happens
    // below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_switch_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSwitchChannelBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.ch_indicator;
      View chIndicator = ViewBindings.findChildViewById(rootView, id);
      if (chIndicator == null) {
        break missingId;
      }

      id = R.id.ch_name;
      TextView chName = ViewBindings.findChildViewById(rootView, id);
      if (chName == null) {
        break missingId;
      }

      id = R.id.ch_toggle;
      SwitchMaterial chToggle = ViewBindings.findChildViewById(rootView, id);
      if (chToggle == null) {
        break missingId;
      }

      return new ItemSwitchChannelBinding((MaterialCardView) rootView, chIndicator, chName,
          chToggle);
    }
    // id still holds the first missing ID, for example ch_toggle when the indicator and name were
    // found, and the message names it by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
