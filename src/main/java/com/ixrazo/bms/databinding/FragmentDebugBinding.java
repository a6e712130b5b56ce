/*
 * Holds direct references to the views of the fragment_debug layout: four buttons, one EditText
 * and five text views under a ScrollView root. Both inflate overloads end in bind, which finds
 * each of the ten children by ID, in the same alphabetical order as the fields and constructor
 * parameters, and only then builds the binding through the private constructor. A missing child
 * makes bind throw a NullPointerException naming the first absent ID instead of returning a
 * partial binding.
 */
package com.ixrazo.bms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ixrazo.bms.R;

/**
 * Final with a private constructor, so instances exist only through bind.
 */
public final class FragmentDebugBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnClearLog;

  @NonNull
  public final MaterialButton btnCopyGatt;

  @NonNull
  public final MaterialButton btnSendRaw;

  @NonNull
  public final MaterialButton btnShareLog;

  /**
   * The binding only holds this field; nothing here limits or checks what is typed into it.
   */
  @NonNull
  public final EditText etHexInput;

  @NonNull
  public final TextView tvActiveNotify;

  @NonNull
  public final TextView tvActiveService;

  @NonNull
  public final TextView tvActiveWrite;

  @NonNull
  public final TextView tvGattDump;

  @NonNull
  public final TextView tvPacketLog;

  /**
   * Parameter order must match the positional arguments in bind; several share a type, so a swap
   * would compile and bind the wrong view.
   */
  private FragmentDebugBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnClearLog,
      @NonNull MaterialButton btnCopyGatt, @NonNull MaterialButton btnSendRaw,
      @NonNull MaterialButton btnShareLog, @NonNull EditText etHexInput,
      @NonNull TextView tvActiveNotify, @NonNull TextView tvActiveService,
      @NonNull TextView tvActiveWrite, @NonNull TextView tvGattDump, @NonNull TextView tvPacketLog) {
    this.rootView = rootView;
    this.btnClearLog = btnClearLog;
    this.btnCopyGatt = btnCopyGatt;
    this.btnSendRaw = btnSendRaw;
    this.btnShareLog = btnShareLog;
    this.etHexInput = etHexInput;
    this.tvActiveNotify = tvActiveNotify;
    this.tvActiveService = tvActiveService;
    this.tvActiveWrite = tvActiveWrite;
    this.tvGattDump = tvGattDump;
    this.tvPacketLog = tvPacketLog;
  }

  /**
   * Returns the ScrollView stored at construction, the same object every time.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root stays detached and its layout parameters are not resolved
   * against a container.
   */
  @NonNull
  public static FragmentDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, since addView is called on it otherwise.
   */
  @NonNull
  public static FragmentDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent for layout parameters but is told not to attach; attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.fragment_debug, parent, false);
    if (attachToParent) {
      // This runs before bind, so a tree that then fails to bind is left inside parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ScrollView; the cast runs only after all ten lookups have found their
   * views.
   */
  @NonNull
  public static FragmentDebugBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported.
    int id;
    missingId: {
      id = R.id.btn_clear_log;
      // A null result means no descendant carries this ID; a view of another class under the ID
      // throws ClassCastException at this assignment instead.
      MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btn_copy_gatt;
      MaterialButton btnCopyGatt = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyGatt == null) {
        break missingId;
      }

      id = R.id.btn_send_raw;
      MaterialButton btnSendRaw = ViewBindings.findChildViewById(rootView, id);
      if (btnSendRaw == null) {
        break missingId;
      }

      id = R.id.btn_share_log;
      MaterialButton btnShareLog = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLog == null) {
        break missingId;
      }

      id = R.id.et_hex_input;
      EditText etHexInput = ViewBindings.findChildViewById(rootView, id);
      if (etHexInput == null) {
        break missingId;
      }

      id = R.id.tv_active_notify;
      TextView tvActiveNotify = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveNotify == null) {
        break missingId;
      }

      id = R.id.tv_active_service;
      TextView tvActiveService = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveService == null) {
        break missingId;
      }

      id = R.id.tv_active_write;
      TextView tvActiveWrite = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveWrite == null) {
        break missingId;
      }

      id = R.id.tv_gatt_dump;
      TextView tvGattDump = ViewBindings.findChildViewById(rootView, id);
      if (tvGattDump == null) {
        break missingId;
      }

      id = R.id.tv_packet_log;
      TextView tvPacketLog = ViewBindings.findChildViewById(rootView, id);
      if (tvPacketLog == null) {
        break missingId;
      }

      // Reached only after every lookup has produced a view.
      return new FragmentDebugBinding((ScrollView) rootView, btnClearLog, btnCopyGatt, btnSendRaw,
          btnShareLog, etHexInput, tvActiveNotify, tvActiveService, tvActiveWrite, tvGattDump,
          tvPacketLog);
    }
    // id holds the first ID whose lookup failed, because every break leaves the block as soon as
    // it happens.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
