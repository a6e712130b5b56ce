/*
 * Holds typed references to the views of one device row: ivSignal and text views for name, address
 * and RSSI, under a MaterialCardView root. Both inflate methods go through bind, which checks all
 * four views by ID in order and throws naming the first one it cannot find.
 */
package com.ixrazo.bms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.ixrazo.bms.R;

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivSignal;

  @NonNull
  public final TextView tvDeviceAddress;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvDeviceRssi;

  private ItemDeviceBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivSignal,
      @NonNull TextView tvDeviceAddress, @NonNull TextView tvDeviceName,
      @NonNull TextView tvDeviceRssi) {
    this.rootView = rootView;
    this.ivSignal = ivSignal;
    this.tvDeviceAddress = tvDeviceAddress;
    this.tvDeviceName = tvDeviceName;
    this.tvDeviceRssi = tvDeviceRssi;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the row is attached below by addView when
    // attachToParent is true, and that case needs a non-null parent.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    // id is set before each lookup, so when the block is left by break it still names the missing
    // view. For example, a row lacking tv_device_rssi passes the first three checks and reports
    // that ID.
    missingId: {
      id = R.id.iv_signal;
      ImageView ivSignal = ViewBindings.findChildViewById(rootView, id);
      if (ivSignal == null) {
        break missingId;
      }

      id = R.id.tv_device_address;
      TextView tvDeviceAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceAddress == null) {
        break missingId;
      }

      id = R.id.tv_device_name;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_device_rssi;
      TextView tvDeviceRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceRssi == null) {
        break missingId;
      }

      // The root cast runs only after all four lookups succeed, so a wrong root type shows up as a
      // ClassCastException rather than as a missing-view error.
      return new ItemDeviceBinding((MaterialCardView) rootView, ivSignal, tvDeviceAddress,
          tvDeviceName, tvDeviceRssi);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
