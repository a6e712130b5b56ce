/*
 * Holds typed references to the views of the switch panel layout: a ScrollView root, the
 * btnSpAllOff button, two cards, four text views and eight channel rows. Both inflate methods end
 * in bind. bind looks up every required view by ID and wraps each of the eight channel rows in its
 * own ItemSwitchChannelBinding, so any instance it returns has every field non-null. The class
 * keeps no state beyond these final references.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ixrazo.bms.R;

/**
 * The constructor is private, so instances come only from bind, and every field is final and set
 * once there.
 */
public final class FragmentSwitchPanelBinding implements ViewBinding {
  /**
   * bind casts the view it receives to ScrollView, so a layout whose root is another type fails
   * there with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnSpAllOff;

  @NonNull
  public final MaterialCardView cardSpNotConfigured;

  @NonNull
  public final MaterialCardView cardSpStatus;

  /**
   * Each channel field is a nested binding for one row rather than a plain view, so callers reach
   * that row's indicator, name and toggle through it, for example ch3.chToggle.
   */
  @NonNull
  public final ItemSwitchChannelBinding ch1;

  @NonNull
  public final ItemSwitchChannelBinding ch2;

  @NonNull
  public final ItemSwitchChannelBinding ch3;

  @NonNull
  public final ItemSwitchChannelBinding ch4;

  @NonNull
  public final ItemSwitchChannelBinding ch5;

  @NonNull
  public final ItemSwitchChannelBinding ch6;

  @NonNull
  public final ItemSwitchChannelBinding ch7;

  @NonNull
  public final ItemSwitchChannelBinding ch8;

  @NonNull
  public final TextView tvSpDeviceName;

  @NonNull
  public final TextView tvSpDeviceState;

  @NonNull
  public final TextView tvSpUpdated;

  @NonNull
  public final TextView tvSpVoltage;

  private FragmentSwitchPanelBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnSpAllOff,
      @NonNull MaterialCardView cardSpNotConfigured, @NonNull MaterialCardView cardSpStatus,
      @NonNull ItemSwitchChannelBinding ch1, @NonNull ItemSwitchChannelBinding ch2,
      @NonNull ItemSwitchChannelBinding ch3, @NonNull ItemSwitchChannelBinding ch4,
      @NonNull ItemSwitchChannelBinding ch5, @NonNull ItemSwitchChannelBinding ch6,
      @NonNull ItemSwitchChannelBinding ch7, @NonNull ItemSwitchChannelBinding ch8,
      @NonNull TextView tvSpDeviceName, @NonNull TextView tvSpDeviceState, @NonNull TextView tvSpUpdated,
      @NonNull TextView tvSpVoltage) {
    this.rootView = rootView;
    this.btnSpAllOff = btnSpAllOff;
    this.cardSpNotConfigured = cardSpNotConfigured;
    this.cardSpStatus = cardSpStatus;
    this.ch1 = ch1;
    this.ch2 = ch2;
    this.ch3 = ch3;
    this.ch4 = ch4;
    this.ch5 = ch5;
    this.ch6 = ch6;
    this.ch7 = ch7;
    this.ch8 = ch8;
    this.tvSpDeviceName = tvSpDeviceName;
    this.tvSpDeviceState = tvSpDeviceState;
    this.tvSpUpdated = tvSpUpdated;
    this.tvSpVoltage = tvSpVoltage;
  }

  /**
   * Returns the view bind received, cast to ScrollView; callers use it as the layout's content
   * view.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSwitchPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSwitchPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params suited to it; the inflater does not
    // attach, because attaching is done below with addView.
    View root = inflater.inflate(R.layout.fragment_switch_panel, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSwitchPanelBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves id holding exactly the
    // view that was absent. Success returns from inside the block and never reaches the throw.
    missingId: {
      id = R.id.btn_sp_all_off;
      MaterialButton btnSpAllOff = ViewBindings.findChildViewById(rootView, id);
      if (btnSpAllOff == null) {
        break missingId;
      }

      id = R.id.card_sp_not_configured;
      MaterialCardView cardSpNotConfigured = ViewBindings.findChildViewById(rootView, id);
      if (cardSpNotConfigured == null) {
        break missingId;
      }

      id = R.id.card_sp_status;
      MaterialCardView cardSpStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardSpStatus == null) {
        break missingId;
      }

      // A channel row is found as a plain View and then bound. ItemSwitchChannelBinding.bind
      // throws its own NullPointerException naming the inner ID if the row lacks its indicator,
      // name or toggle, and it fails the cast if the row root is not a MaterialCardView.
      id = R.id.ch1;
      View ch1 = ViewBindings.findChildViewById(rootView, id);
      if (ch1 == null) {
        break missingId;
      }
      ItemSwitchChannelBinding binding_ch1 = ItemSwitchChannelBinding.bind(ch1);

      id = R.id.ch2;
      View ch2 = ViewBindings.findChildViewById(rootView, id);
      if (ch2 == null) {
        break missingId;
      }
      ItemSwitchChannelBinding binding_ch2 = ItemSwitchChannelBinding.bind(ch2);

      id = R.id.ch3;
      View ch3 = ViewBindings.findChildViewById(rootView, id);
      if (ch3 == null) {
        break missingId;
      }
      ItemSwitchChannelBinding binding_ch3 = ItemSwitchChannelBinding.bind(ch3);

      id = R.id.ch4;
      View ch4 = ViewBindings.findChildViewById(rootView, id);
      if (ch4 == null) {
        break missingId;
      }
      ItemSwitchChannelBinding binding_ch4 = ItemSwitchChannelBinding.bind(ch4);

      id = R.id.ch5;
      View ch5 = ViewBindings.findChildViewById(rootView, id);
      if (ch5 == null) {
        break missingId;
      }
      ItemSwitchChannelBinding binding_ch5 = ItemSwitchChannelBinding.bind(ch5);

      id = R.id.ch6;
      View ch6 = ViewBindings.findChildViewById(rootView, id);
      if (ch6 == null) {
        break missingId;
      }
      ItemSwitchChannelBinding binding_ch6 = ItemSwitchChannelBinding.bind(ch6);

      id = R.id.ch7;
      View ch7 = ViewBindings.findChildViewById(rootView, id);
      if (ch7 == null) {
        break missingId;
      }
      ItemSwitchChannelBinding binding_ch7 = ItemSwitchChannelBinding.bind(ch7);

      id = R.id.ch8;
      View ch8 = ViewBindings.findChildViewById(rootView, id);
      if (ch8 == null) {
        break missingId;
      }
      ItemSwitchChannelBinding binding_ch8 = ItemSwitchChannelBinding.bind(ch8);

      id = R.id.tv_sp_device_name;
      TextView tvSpDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvSpDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_sp_device_state;
      TextView tvSpDeviceState = ViewBindings.findChildViewById(rootView, id);
      if (tvSpDeviceState == null) {
        break missingId;
      }

      id = R.id.tv_sp_updated;
      TextView tvSpUpdated = ViewBindings.findChildViewById(rootView, id);
      if (tvSpUpdated == null) {
        break missingId;
      }

      id = R.id.tv_sp_voltage;
      TextView tvSpVoltage = ViewBindings.findChildViewById(rootView, id);
      if (tvSpVoltage == null) {
        break missingId;
      }

      // The cast runs only after all fifteen lookups succeed, so a missing view is reported before
      // a wrong root type.
      return new FragmentSwitchPanelBinding((ScrollView) rootView, btnSpAllOff,
          cardSpNotConfigured, cardSpStatus, binding_ch1, binding_ch2, binding_ch3, binding_ch4,
          binding_ch5, binding_ch6, binding_ch7, binding_ch8, tvSpDeviceName, tvSpDeviceState,
          tvSpUpdated, tvSpVoltage);
    }
    // Turns the numeric ID into its resource name for the message, of the form
    // package:id/tv_sp_voltage when that text view is the one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
