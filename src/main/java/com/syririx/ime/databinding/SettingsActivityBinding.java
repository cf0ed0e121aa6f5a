/*
 * Wraps an inflated settings screen whose root is a ScrollView and exposes its child widgets as
 * typed, non-null fields. The inflate overloads inflate the settings_activity layout, optionally
 * attach it to a parent, and hand the root to bind. bind looks up each expected child by resource
 * id in a fixed order and builds the object only when all are found. If one is absent, it stops at
 * the first missing view and throws a NullPointerException that names that view's resource. The
 * fields are final and are assigned only in the private constructor, so a binding never changes
 * which views it points to.
 */
package com.syririx.ime.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syririx.ime.R;
import com.syririx.ime.settings.SampleKbView;

public final class SettingsActivityBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it with the narrower ScrollView
   * type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Set once from bind's lookups, like every public view field below, and never null, because bind
   * throws before construction if any lookup fails.
   */
  @NonNull
  public final Button btnBluetoothKbm;

  @NonNull
  public final Button btnCheckUpdate;

  @NonNull
  public final Button btnCnPhrases;

  @NonNull
  public final Button btnDownloadCloud;

  @NonNull
  public final Button btnEnWords;

  @NonNull
  public final Button btnExportLexicon;

  @NonNull
  public final Button btnImportLexicon;

  @NonNull
  public final Button btnKeyMinus;

  @NonNull
  public final Button btnKeyPlus;

  @NonNull
  public final Button btnOnboarding;

  @NonNull
  public final Button btnQuickPhrases;

  @NonNull
  public final Button btnResetOffsets;

  @NonNull
  public final Button btnResetPersonal;

  @NonNull
  public final Button btnResetWords;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final Button btnUploadCloud;

  /**
   * The typed lookup in bind assigns whatever view holds this id to a LinearLayout variable, so
   * the layout must declare a compatible view there.
   */
  @NonNull
  public final LinearLayout container;

  /**
   * Declared as the custom SampleKbView type, so the view found under R.id.sampleKb must be of
   * that class for bind to assign it.
   */
  @NonNull
  public final SampleKbView sampleKb;

  /**
   * These two SeekBars are fields exactly as found; any range or listener is left to the code that
   * uses the binding.
   */
  @NonNull
  public final SeekBar seekHeight;

  @NonNull
  public final SeekBar seekKbdPos;

  /**
   * The Spinner fields come with whatever the layout declares and carry no adapter from this
   * class.
   */
  @NonNull
  public final Spinner spinnerCandScale;

  @NonNull
  public final Spinner spinnerDark;

  @NonNull
  public final Spinner spinnerHand;

  @NonNull
  public final Spinner spinnerShape;

  @NonNull
  public final Spinner spinnerSound;

  @NonNull
  public final Spinner spinnerTheme;

  @NonNull
  public final Spinner spinnerVibrate;

  /**
   * The SwitchCompat fields come from the AndroidX appcompat widget, not the framework Switch, and
   * the layout must use the same class.
   */
  @NonNull
  public final SwitchCompat swAdjustable;

  @NonNull
  public final SwitchCompat swAutoDetect;

  @NonNull
  public final SwitchCompat swCorrect;

  @NonNull
  public final SwitchCompat swDualKeys;

  @NonNull
  public final SwitchCompat swFuzzy;

  @NonNull
  public final SwitchCompat swGlideCommit;

  @NonNull
  public final SwitchCompat swNoAppAvoid;

  @NonNull
  public final SwitchCompat swPersonalized;

  @NonNull
  public final SwitchCompat swSentence;

  @NonNull
  public final SwitchCompat swTailAssoc;

  /**
   * The TextView fields come from the same lookup sequence as the controls above and stay bound to
   * those exact instances.
   */
  @NonNull
  public final TextView tvHeight;

  @NonNull
  public final TextView tvKbdPos;

  @NonNull
  public final TextView tvKeyScale;

  @NonNull
  public final TextView tvLexiconStatus;

  @NonNull
  public final TextView tvSyncStatus;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so bind is the only way to create a binding. bind passes its arguments by position,
   * so reordering two parameters of the same type here would swap views without any compile error.
   */
  private SettingsActivityBinding(@NonNull ScrollView rootView, @NonNull Button btnBluetoothKbm,
      @NonNull Button btnCheckUpdate, @NonNull Button btnCnPhrases, @NonNull Button btnDownloadCloud,
      @NonNull Button btnEnWords, @NonNull Button btnExportLexicon, @NonNull Button btnImportLexicon,
      @NonNull Button btnKeyMinus, @NonNull Button btnKeyPlus, @NonNull Button btnOnboarding,
      @NonNull Button btnQuickPhrases, @NonNull Button btnResetOffsets,
      @NonNull Button btnResetPersonal, @NonNull Button btnResetWords, @NonNull Button btnUpdate,
      @NonNull Button btnUploadCloud, @NonNull LinearLayout container,
      @NonNull SampleKbView sampleKb, @NonNull SeekBar seekHeight, @NonNull SeekBar seekKbdPos,
      @NonNull Spinner spinnerCandScale, @NonNull Spinner spinnerDark, @NonNull Spinner spinnerHand,
      @NonNull Spinner spinnerShape, @NonNull Spinner spinnerSound, @NonNull Spinner spinnerTheme,
      @NonNull Spinner spinnerVibrate, @NonNull SwitchCompat swAdjustable,
      @NonNull SwitchCompat swAutoDetect, @NonNull SwitchCompat swCorrect,
      @NonNull SwitchCompat swDualKeys, @NonNull SwitchCompat swFuzzy,
      @NonNull SwitchCompat swGlideCommit, @NonNull SwitchCompat swNoAppAvoid,
      @NonNull SwitchCompat swPersonalized, @NonNull SwitchCompat swSentence,
      @NonNull SwitchCompat swTailAssoc, @NonNull TextView tvHeight, @NonNull TextView tvKbdPos,
      @NonNull TextView tvKeyScale, @NonNull TextView tvLexiconStatus,
      @NonNull TextView tvSyncStatus, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnBluetoothKbm = btnBluetoothKbm;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnCnPhrases = btnCnPhrases;
    this.btnDownloadCloud = btnDownloadCloud;
    this.btnEnWords = btnEnWords;
    this.btnExportLexicon = btnExportLexicon;
    this.btnImportLexicon = btnImportLexicon;
    this.btnKeyMinus = btnKeyMinus;
    this.btnKeyPlus = btnKeyPlus;
    this.btnOnboarding = btnOnboarding;
    this.btnQuickPhrases = btnQuickPhrases;
    this.btnResetOffsets = btnResetOffsets;
    this.btnResetPersonal = btnResetPersonal;
    this.btnResetWords = btnResetWords;
    this.btnUpdate = btnUpdate;
    this.btnUploadCloud = btnUploadCloud;
    this.container = container;
    this.sampleKb = sampleKb;
    this.seekHeight = seekHeight;
    this.seekKbdPos = seekKbdPos;
    this.spinnerCandScale = spinnerCandScale;
    this.spinnerDark = spinnerDark;
    this.spinnerHand = spinnerHand;
    this.spinnerShape = spinnerShape;
    this.spinnerSound = spinnerSound;
    this.spinnerTheme = spinnerTheme;
    this.spinnerVibrate = spinnerVibrate;
    this.swAdjustable = swAdjustable;
    this.swAutoDetect = swAutoDetect;
    this.swCorrect = swCorrect;
    this.swDualKeys = swDualKeys;
    this.swFuzzy = swFuzzy;
    this.swGlideCommit = swGlideCommit;
    this.swNoAppAvoid = swNoAppAvoid;
    this.swPersonalized = swPersonalized;
    this.swSentence = swSentence;
    this.swTailAssoc = swTailAssoc;
    this.tvHeight = tvHeight;
    this.tvKbdPos = tvKbdPos;
    this.tvKeyScale = tvKeyScale;
    this.tvLexiconStatus = tvLexiconStatus;
    this.tvSyncStatus = tvSyncStatus;
    this.tvVersion = tvVersion;
  }

  /**
   * Returning ScrollView rather than View is a covariant override of ViewBinding.getRoot, so
   * callers get the concrete root type without casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the returned root is detached. Under
   * LayoutInflater's rules, layout_* attributes on the XML root are not applied when no parent is
   * given.
   */
  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Callers that pass true for attachToParent must also supply a non-null parent, because the
   * attach step calls parent.addView directly.
   */
  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the inflater return the layout's own root rather
    // than the parent, which bind needs. Passing the parent still lets the inflater build layout
    // params that suit it.
    View root = inflater.inflate(R.layout.settings_activity, parent, false);
    // The attach is done by hand after inflating, so the root is both added to the parent and
    // available to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind throws if the inflated layout lacks any expected child, so inflate either returns a
    // complete binding or fails.
    return bind(root);
  }

  /**
   * A root that is not a ScrollView passes all the lookups but then fails at the cast in the
   * return statement with a ClassCastException. A missing child fails earlier, with the
   * NullPointerException below.
   */
  @NonNull
  public static SettingsActivityBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so the id of the failed lookup is still in scope after a
    // break reaches the error path.
    int id;
    // Each lookup first stores its id in id, then breaks out of this block on null. The code after
    // the block therefore always knows which id failed. Lookups run in the order written, so only
    // the first missing view is reported and later ones are never checked.
    missingId: {
      // Every step follows the same pattern: set id, find the child under rootView by that id with
      // the expected type, and break if it is null. For example, if the btn... lookups up to
      // btnResetWords succeed but btnUpdate is absent, id holds R.id.btnUpdate when the break
      // happens, and the exception names that resource.
      id = R.id.btnBluetoothKbm;
      Button btnBluetoothKbm = ViewBindings.findChildViewById(rootView, id);
      if (btnBluetoothKbm == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      Button btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnCnPhrases;
      Button btnCnPhrases = ViewBindings.findChildViewById(rootView, id);
      if (btnCnPhrases == null) {
        break missingId;
      }

      id = R.id.btnDownloadCloud;
      Button btnDownloadCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadCloud == null) {
        break missingId;
      }

      id = R.id.btnEnWords;
      Button btnEnWords = ViewBindings.findChildViewById(rootView, id);
      if (btnEnWords == null) {
        break missingId;
      }

      id = R.id.btnExportLexicon;
      Button btnExportLexicon = ViewBindings.findChildViewById(rootView, id);
      if (btnExportLexicon == null) {
        break missingId;
      }

      id = R.id.btnImportLexicon;
      Button btnImportLexicon = ViewBindings.findChildViewById(rootView, id);
      if (btnImportLexicon == null) {
        break missingId;
      }

      id = R.id.btnKeyMinus;
      Button btnKeyMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyMinus == null) {
        break missingId;
      }

      id = R.id.btnKeyPlus;
      Button btnKeyPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyPlus == null) {
        break missingId;
      }

      id = R.id.btnOnboarding;
      Button btnOnboarding = ViewBindings.findChildViewById(rootView, id);
      if (btnOnboarding == null) {
        break missingId;
      }

      id = R.id.btnQuickPhrases;
      Button btnQuickPhrases = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickPhrases == null) {
        break missingId;
      }

      id = R.id.btnResetOffsets;
      Button btnResetOffsets = ViewBindings.findChildViewById(rootView, id);
      if (btnResetOffsets == null) {
        break missingId;
      }

      id = R.id.btnResetPersonal;
      Button btnResetPersonal = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPersonal == null) {
        break missingId;
      }

      id = R.id.btnResetWords;
      Button btnResetWords = ViewBindings.findChildViewById(rootView, id);
      if (btnResetWords == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.btnUploadCloud;
      Button btnUploadCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadCloud == null) {
        break missingId;
      }

      // The same pattern applies to layout containers as well as controls, so a layout without
      // this LinearLayout id is rejected just like one missing a button.
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // findChildViewById returns the type the local variable asks for, so a view of a different
      // class under this id surfaces as a cast failure, not as a null.
      id = R.id.sampleKb;
      SampleKbView sampleKb = ViewBindings.findChildViewById(rootView, id);
      if (sampleKb == null) {
        break missingId;
      }

      id = R.id.seekHeight;
      SeekBar seekHeight = ViewBindings.findChildViewById(rootView, id);
      if (seekHeight == null) {
        break missingId;
      }

      id = R.id.seekKbdPos;
      SeekBar seekKbdPos = ViewBindings.findChildViewById(rootView, id);
      if (seekKbdPos == null) {
        break missingId;
      }

      id = R.id.spinnerCandScale;
      Spinner spinnerCandScale = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCandScale == null) {
        break missingId;
      }

      id = R.id.spinnerDark;
      Spinner spinnerDark = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDark == null) {
        break missingId;
      }

      id = R.id.spinnerHand;
      Spinner spinnerHand = ViewBindings.findChildViewById(rootView, id);
      if (spinnerHand == null) {
        break missingId;
      }

      id = R.id.spinnerShape;
      Spinner spinnerShape = ViewBindings.findChildViewById(rootView, id);
      if (spinnerShape == null) {
        break missingId;
      }

      id = R.id.spinnerSound;
      Spinner spinnerSound = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSound == null) {
        break missingId;
      }

      id = R.id.spinnerTheme;
      Spinner spinnerTheme = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTheme == null) {
        break missingId;
      }

      id = R.id.spinnerVibrate;
      Spinner spinnerVibrate = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVibrate == null) {
        break missingId;
      }

      id = R.id.swAdjustable;
      SwitchCompat swAdjustable = ViewBindings.findChildViewById(rootView, id);
      if (swAdjustable == null) {
        break missingId;
      }

      id = R.id.swAutoDetect;
      SwitchCompat swAutoDetect = ViewBindings.findChildViewById(rootView, id);
      if (swAutoDetect == null) {
        break missingId;
      }

      id = R.id.swCorrect;
      SwitchCompat swCorrect = ViewBindings.findChildViewById(rootView, id);
      if (swCorrect == null) {
        break missingId;
      }

      id = R.id.swDualKeys;
      SwitchCompat swDualKeys = ViewBindings.findChildViewById(rootView, id);
      if (swDualKeys == null) {
        break missingId;
      }

      id = R.id.swFuzzy;
      SwitchCompat swFuzzy = ViewBindings.findChildViewById(rootView, id);
      if (swFuzzy == null) {
        break missingId;
      }

      id = R.id.swGlideCommit;
      SwitchCompat swGlideCommit = ViewBindings.findChildViewById(rootView, id);
      if (swGlideCommit == null) {
        break missingId;
      }

      id = R.id.swNoAppAvoid;
      SwitchCompat swNoAppAvoid = ViewBindings.findChildViewById(rootView, id);
      if (swNoAppAvoid == null) {
        break missingId;
      }

      id = R.id.swPersonalized;
      SwitchCompat swPersonalized = ViewBindings.findChildViewById(rootView, id);
      if (swPersonalized == null) {
        break missingId;
      }

      id = R.id.swSentence;
      SwitchCompat swSentence = ViewBindings.findChildViewById(rootView, id);
      if (swSentence == null) {
        break missingId;
      }

      id = R.id.swTailAssoc;
      SwitchCompat swTailAssoc = ViewBindings.findChildViewById(rootView, id);
      if (swTailAssoc == null) {
        break missingId;
      }

      id = R.id.tvHeight;
      TextView tvHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvHeight == null) {
        break missingId;
      }

      id = R.id.tvKbdPos;
      TextView tvKbdPos = ViewBindings.findChildViewById(rootView, id);
      if (tvKbdPos == null) {
        break missingId;
      }

      id = R.id.tvKeyScale;
      TextView tvKeyScale = ViewBindings.findChildViewById(rootView, id);
      if (tvKeyScale == null) {
        break missingId;
      }

      id = R.id.tvLexiconStatus;
      TextView tvLexiconStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLexiconStatus == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      // This is the last lookup in the sequence. Getting past it means every expected child was
      // found.
      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only when no lookup broke out. The root is cast to ScrollView here, and the locals
      // are passed in the same order as the constructor's parameters.
      return new SettingsActivityBinding((ScrollView) rootView, btnBluetoothKbm, btnCheckUpdate,
          btnCnPhrases, btnDownloadCloud, btnEnWords, btnExportLexicon, btnImportLexicon,
          btnKeyMinus, btnKeyPlus, btnOnboarding, btnQuickPhrases, btnResetOffsets,
          btnResetPersonal, btnResetWords, btnUpdate, btnUploadCloud, container, sampleKb,
          seekHeight, seekKbdPos, spinnerCandScale, spinnerDark, spinnerHand, spinnerShape,
          spinnerSound, spinnerTheme, spinnerVibrate, swAdjustable, swAutoDetect, swCorrect,
          swDualKeys, swFuzzy, swGlideCommit, swNoAppAvoid, swPersonalized, swSentence,
          swTailAssoc, tvHeight, tvKbdPos, tvKeyScale, tvLexiconStatus, tvSyncStatus, tvVersion);
    }
    // Turns the numeric id left by the failed lookup into its resource name, usually of the form
    // package:type/entry. The message then names the view rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown on purpose, so callers see the missing view at bind time
    // rather than as a null field used later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
