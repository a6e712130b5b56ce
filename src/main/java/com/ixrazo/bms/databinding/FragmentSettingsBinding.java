/*
 * Gives direct, typed references to the views of the settings screen layout, whose root is a
 * ScrollView, so callers read fields instead of searching the view tree. Both inflate overloads
 * build R.layout.fragment_settings and pass the root to bind. bind looks up each child by id in a
 * fixed order and either returns an instance with every field set or throws, naming the first id
 * it could not find. The constructor is private, so bind is the only way to get an instance, and
 * every field is final and set exactly once.
 */
package com.ixrazo.bms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ixrazo.bms.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Root returned by getRoot. bind casts the view it is given to ScrollView, so a root of any
   * other type fails with ClassCastException before an instance exists.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnClearBat;

  @NonNull
  public final MaterialButton btnClearSp;

  @NonNull
  public final MaterialButton btnDevBat;

  @NonNull
  public final MaterialButton btnDevOrion;

  @NonNull
  public final MaterialButton btnDevSolar;

  @NonNull
  public final MaterialButton btnDevSp;

  @NonNull
  public final MaterialButton btnExport;

  @NonNull
  public final MaterialButton btnImport;

  /**
   * Declared as a plain Button, unlike the other buttons, so only Button members are reachable
   * through this field without a cast.
   */
  @NonNull
  public final Button btnOpenDebug;

  @NonNull
  public final MaterialButton btnScan;

  /**
   * The editable field itself. Its TextInputLayout wrapper is held separately in tilBmsPin, and
   * bind looks up the two by separate ids.
   */
  @NonNull
  public final TextInputEditText etBmsPin;

  @NonNull
  public final TextInputEditText etOrionKey;

  @NonNull
  public final TextInputEditText etSolarKey;

  @NonNull
  public final RadioButton radioCelsius;

  @NonNull
  public final RadioButton radioFahrenheit;

  /**
   * Looked up by its own id, apart from the two RadioButtons. bind checks only that all three
   * exist, not how they are nested.
   */
  @NonNull
  public final RadioGroup radioGroupTemp;

  @NonNull
  public final RecyclerView rvDevices;

  @NonNull
  public final ProgressBar scanProgress;

  @NonNull
  public final SwitchMaterial switchAutoReconnect;

  @NonNull
  public final TextInputLayout tilBmsPin;

  @NonNull
  public final TextInputLayout tilOrionKey;

  @NonNull
  public final TextInputLayout tilSolarKey;

  @NonNull
  public final TextView tvAboutVersion;

  @NonNull
  public final TextView tvDevBatInfo;

  @NonNull
  public final TextView tvDevOrionInfo;

  @NonNull
  public final TextView tvDevSolarInfo;

  @NonNull
  public final TextView tvDevSpInfo;

  @NonNull
  public final TextView tvScanHint;

  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnClearBat,
      @NonNull MaterialButton btnClearSp, @NonNull MaterialButton btnDevBat,
      @NonNull MaterialButton btnDevOrion, @NonNull MaterialButton btnDevSolar,
      @NonNull MaterialButton btnDevSp, @NonNull MaterialButton btnExport,
      @NonNull MaterialButton btnImport, @NonNull Button btnOpenDebug,
      @NonNull MaterialButton btnScan, @NonNull TextInputEditText etBmsPin,
      @NonNull TextInputEditText etOrionKey, @NonNull TextInputEditText etSolarKey,
      @NonNull RadioButton radioCelsius, @NonNull RadioButton radioFahrenheit,
      @NonNull RadioGroup radioGroupTemp, @NonNull RecyclerView rvDevices,
      @NonNull ProgressBar scanProgress, @NonNull SwitchMaterial switchAutoReconnect,
      @NonNull TextInputLayout tilBmsPin, @NonNull TextInputLayout tilOrionKey,
      @NonNull TextInputLayout tilSolarKey, @NonNull TextView tvAboutVersion,
      @NonNull TextView tvDevBatInfo, @NonNull TextView tvDevOrionInfo,
      @NonNull TextView tvDevSolarInfo, @NonNull TextView tvDevSpInfo, @NonNull TextView tvScanHint) {
    this.rootView = rootView;
    this.btnClearBat = btnClearBat;
    this.btnClearSp = btnClearSp;
    this.btnDevBat = btnDevBat;
    this.btnDevOrion = btnDevOrion;
    this.btnDevSolar = btnDevSolar;
    this.btnDevSp = btnDevSp;
    this.btnExport = btnExport;
    this.btnImport = btnImport;
    this.btnOpenDebug = btnOpenDebug;
    this.btnScan = btnScan;
    this.etBmsPin = etBmsPin;
    this.etOrionKey = etOrionKey;
    this.etSolarKey = etSolarKey;
    this.radioCelsius = radioCelsius;
    this.radioFahrenheit = radioFahrenheit;
    this.radioGroupTemp = radioGroupTemp;
    this.rvDevices = rvDevices;
    this.scanProgress = scanProgress;
    this.switchAutoReconnect = switchAutoReconnect;
    this.tilBmsPin = tilBmsPin;
    this.tilOrionKey = tilOrionKey;
    this.tilSolarKey = tilSolarKey;
    this.tvAboutVersion = tvAboutVersion;
    this.tvDevBatInfo = tvDevBatInfo;
    this.tvDevOrionInfo = tvDevOrionInfo;
    this.tvDevSolarInfo = tvDevSolarInfo;
    this.tvDevSpInfo = tvDevSpInfo;
    this.tvScanHint = tvScanHint;
  }

  /**
   * Satisfies ViewBinding and narrows the return type to ScrollView, so callers need no cast to
   * use scroll methods.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout root's own layout_ attributes are not resolved against
   * any container and the view stays detached until the caller adds it.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and attaches by hand below. This way the returned view is
    // always the layout root and never the parent, while parent, if given, still supplies the
    // LayoutParams type.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Passing true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a required id is missing, the exception is thrown with the
    // root already inside parent.
    return bind(root);
  }

  /**
   * Accepts a view inflated anywhere, as long as it is a ScrollView whose descendants carry every
   * id below. ViewBindings.findChildViewById searches the root's children and their subtrees, not
   * the root view itself.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view, which the error names.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first failure. For example, if both btn_scan
      // and tv_scan_hint are absent, the error names btn_scan, because it is checked first.
      id = R.id.btn_clear_bat;
      MaterialButton btnClearBat = ViewBindings.findChildViewById(rootView, id);
      if (btnClearBat == null) {
        break missingId;
      }

      id = R.id.btn_clear_sp;
      MaterialButton btnClearSp = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSp == null) {
        break missingId;
      }

      id = R.id.btn_dev_bat;
      MaterialButton btnDevBat = ViewBindings.findChildViewById(rootView, id);
      if (btnDevBat == null) {
        break missingId;
      }

      id = R.id.btn_dev_orion;
      MaterialButton btnDevOrion = ViewBindings.findChildViewById(rootView, id);
      if (btnDevOrion == null) {
        break missingId;
      }

      id = R.id.btn_dev_solar;
      MaterialButton btnDevSolar = ViewBindings.findChildViewById(rootView, id);
      if (btnDevSolar == null) {
        break missingId;
      }

      id = R.id.btn_dev_sp;
      MaterialButton btnDevSp = ViewBindings.findChildViewById(rootView, id);
      if (btnDevSp == null) {
        break missingId;
      }

      id = R.id.btn_export;
      MaterialButton btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btn_import;
      MaterialButton btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      // The result is assigned to a Button, so any Button subclass placed under this id in the
      // layout is accepted.
      id = R.id.btn_open_debug;
      Button btnOpenDebug = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDebug == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.et_bms_pin;
      TextInputEditText etBmsPin = ViewBindings.findChildViewById(rootView, id);
      if (etBmsPin == null) {
        break missingId;
      }

      id = R.id.et_orion_key;
      TextInputEditText etOrionKey = ViewBindings.findChildViewById(rootView, id);
      if (etOrionKey == null) {
        break missingId;
      }

      id = R.id.et_solar_key;
      TextInputEditText etSolarKey = ViewBindings.findChildViewById(rootView, id);
      if (etSolarKey == null) {
        break missingId;
      }

      id = R.id.radio_celsius;
      RadioButton radioCelsius = ViewBindings.findChildViewById(rootView, id);
      if (radioCelsius == null) {
        break missingId;
      }

      id = R.id.radio_fahrenheit;
      RadioButton radioFahrenheit = ViewBindings.findChildViewById(rootView, id);
      if (radioFahrenheit == null) {
        break missingId;
      }

      id = R.id.radio_group_temp;
      RadioGroup radioGroupTemp = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupTemp == null) {
        break missingId;
      }

      id = R.id.rv_devices;
      RecyclerView rvDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvDevices == null) {
        break missingId;
      }

      id = R.id.scan_progress;
      ProgressBar scanProgress = ViewBindings.findChildViewById(rootView, id);
      if (scanProgress == null) {
        break missingId;
      }

      id = R.id.switch_auto_reconnect;
      SwitchMaterial switchAutoReconnect = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoReconnect == null) {
        break missingId;
      }

      id = R.id.til_bms_pin;
      TextInputLayout tilBmsPin = ViewBindings.findChildViewById(rootView, id);
      if (tilBmsPin == null) {
        break missingId;
      }

      id = R.id.til_orion_key;
      TextInputLayout tilOrionKey = ViewBindings.findChildViewById(rootView, id);
      if (tilOrionKey == null) {
        break missingId;
      }

      id = R.id.til_solar_key;
      TextInputLayout tilSolarKey = ViewBindings.findChildViewById(rootView, id);
      if (tilSolarKey == null) {
        break missingId;
      }

      id = R.id.tv_about_version;
      TextView tvAboutVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutVersion == null) {
        break missingId;
      }

      id = R.id.tv_dev_bat_info;
      TextView tvDevBatInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDevBatInfo == null) {
        break missingId;
      }

      id = R.id.tv_dev_orion_info;
      TextView tvDevOrionInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDevOrionInfo == null) {
        break missingId;
      }

      id = R.id.tv_dev_solar_info;
      TextView tvDevSolarInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDevSolarInfo == null) {
        break missingId;
      }

      id = R.id.tv_dev_sp_info;
      TextView tvDevSpInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDevSpInfo == null) {
        break missingId;
      }

      id = R.id.tv_scan_hint;
      TextView tvScanHint = ViewBindings.findChildViewById(rootView, id);
      if (tvScanHint == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The ScrollView cast is not guarded, so a layout
      // with a different root type throws ClassCastException here rather than the missing-view
      // error below.
      return new FragmentSettingsBinding((ScrollView) rootView, btnClearBat, btnClearSp, btnDevBat,
          btnDevOrion, btnDevSolar, btnDevSp, btnExport, btnImport, btnOpenDebug, btnScan,
          etBmsPin, etOrionKey, etSolarKey, radioCelsius, radioFahrenheit, radioGroupTemp,
          rvDevices, scanProgress, switchAutoReconnect, tilBmsPin, tilOrionKey, tilSolarKey,
          tvAboutVersion, tvDevBatInfo, tvDevOrionInfo, tvDevSolarInfo, tvDevSpInfo, tvScanHint);
    }
    // Turns the numeric id left by the failed lookup into its package:type/entry name, for example
    // a name ending in id/btn_scan, so the message points at a layout entry instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException carrying that name, so it reaches callers unless they catch
    // that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
