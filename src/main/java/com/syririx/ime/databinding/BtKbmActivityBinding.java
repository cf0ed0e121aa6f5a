/*
 * Gives typed access to every view in the bt_kbm_activity layout, so callers read buttons, the
 * input field, the two containers and the status labels from fields instead of looking each one up
 * by id. Both inflate overloads build the view tree from the layout and pass its root to bind.
 * bind resolves all twenty child views in a fixed order and only builds the object after every
 * lookup has succeeded. The first id that does not resolve stops the search and becomes a
 * NullPointerException naming that resource, so a partly filled binding is never returned.
 */
package com.syririx.ime.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syririx.ime.R;

public final class BtKbmActivityBinding implements ViewBinding {
  /**
   * Same object that was passed to bind, cast to LinearLayout, and returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnKbmClear;

  @NonNull
  public final Button btnKbmCopy;

  @NonNull
  public final Button btnKbmDisconnect;

  @NonNull
  public final Button btnKbmEsc;

  @NonNull
  public final Button btnKbmInit;

  @NonNull
  public final Button btnKbmLeft;

  @NonNull
  public final Button btnKbmPaste;

  @NonNull
  public final Button btnKbmRight;

  @NonNull
  public final Button btnKbmSelectAll;

  @NonNull
  public final Button btnKbmSend;

  @NonNull
  public final Button btnKbmWheelDown;

  @NonNull
  public final Button btnKbmWheelUp;

  @NonNull
  public final Button btnKbmWinD;

  @NonNull
  public final EditText etKbmInput;

  @NonNull
  public final LinearLayout kbmDeviceList;

  @NonNull
  public final LinearLayout kbmPadContainer;

  @NonNull
  public final TextView tvKbmHint;

  @NonNull
  public final TextView tvKbmPairing;

  @NonNull
  public final TextView tvKbmSaved;

  @NonNull
  public final TextView tvKbmStatus;

  private BtKbmActivityBinding(@NonNull LinearLayout rootView, @NonNull Button btnKbmClear,
      @NonNull Button btnKbmCopy, @NonNull Button btnKbmDisconnect, @NonNull Button btnKbmEsc,
      @NonNull Button btnKbmInit, @NonNull Button btnKbmLeft, @NonNull Button btnKbmPaste,
      @NonNull Button btnKbmRight, @NonNull Button btnKbmSelectAll, @NonNull Button btnKbmSend,
      @NonNull Button btnKbmWheelDown, @NonNull Button btnKbmWheelUp, @NonNull Button btnKbmWinD,
      @NonNull EditText etKbmInput, @NonNull LinearLayout kbmDeviceList,
      @NonNull LinearLayout kbmPadContainer, @NonNull TextView tvKbmHint,
      @NonNull TextView tvKbmPairing, @NonNull TextView tvKbmSaved, @NonNull TextView tvKbmStatus) {
    this.rootView = rootView;
    this.btnKbmClear = btnKbmClear;
    this.btnKbmCopy = btnKbmCopy;
    this.btnKbmDisconnect = btnKbmDisconnect;
    this.btnKbmEsc = btnKbmEsc;
    this.btnKbmInit = btnKbmInit;
    this.btnKbmLeft = btnKbmLeft;
    this.btnKbmPaste = btnKbmPaste;
    this.btnKbmRight = btnKbmRight;
    this.btnKbmSelectAll = btnKbmSelectAll;
    this.btnKbmSend = btnKbmSend;
    this.btnKbmWheelDown = btnKbmWheelDown;
    this.btnKbmWheelUp = btnKbmWheelUp;
    this.btnKbmWinD = btnKbmWinD;
    this.etKbmInput = etKbmInput;
    this.kbmDeviceList = kbmDeviceList;
    this.kbmPadContainer = kbmPadContainer;
    this.tvKbmHint = tvKbmHint;
    this.tvKbmPairing = tvKbmPairing;
    this.tvKbmSaved = tvKbmSaved;
    this.tvKbmStatus = tvKbmStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Produces a detached tree: with a null parent and no attach, the caller must add getRoot() to a
   * container itself.
   */
  @NonNull
  public static BtKbmActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BtKbmActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build LayoutParams for the root; attaching is
    // always left false here because inflate with attach true returns the parent rather than the
    // layout root, and bind needs the layout root.
    View root = inflater.inflate(R.layout.bt_kbm_activity, parent, false);
    // A true attachToParent needs a non-null parent, since a null parent makes addView throw a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BtKbmActivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block, leaving id holding the id that failed; success
    // returns from inside the block, so control only reaches the code after it when a view is
    // missing.
    missingId: {
      id = R.id.btnKbmClear;
      Button btnKbmClear = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmClear == null) {
        break missingId;
      }

      id = R.id.btnKbmCopy;
      Button btnKbmCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmCopy == null) {
        break missingId;
      }

      id = R.id.btnKbmDisconnect;
      Button btnKbmDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmDisconnect == null) {
        break missingId;
      }

      id = R.id.btnKbmEsc;
      Button btnKbmEsc = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmEsc == null) {
        break missingId;
      }

      id = R.id.btnKbmInit;
      Button btnKbmInit = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmInit == null) {
        break missingId;
      }

      id = R.id.btnKbmLeft;
      Button btnKbmLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmLeft == null) {
        break missingId;
      }

      id = R.id.btnKbmPaste;
      Button btnKbmPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmPaste == null) {
        break missingId;
      }

      id = R.id.btnKbmRight;
      Button btnKbmRight = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmRight == null) {
        break missingId;
      }

      id = R.id.btnKbmSelectAll;
      Button btnKbmSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmSelectAll == null) {
        break missingId;
      }

      id = R.id.btnKbmSend;
      Button btnKbmSend = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmSend == null) {
        break missingId;
      }

      id = R.id.btnKbmWheelDown;
      Button btnKbmWheelDown = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmWheelDown == null) {
        break missingId;
      }

      id = R.id.btnKbmWheelUp;
      Button btnKbmWheelUp = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmWheelUp == null) {
        break missingId;
      }

      id = R.id.btnKbmWinD;
      Button btnKbmWinD = ViewBindings.findChildViewById(rootView, id);
      if (btnKbmWinD == null) {
        break missingId;
      }

      id = R.id.etKbmInput;
      EditText etKbmInput = ViewBindings.findChildViewById(rootView, id);
      if (etKbmInput == null) {
        break missingId;
      }

      id = R.id.kbmDeviceList;
      LinearLayout kbmDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (kbmDeviceList == null) {
        break missingId;
      }

      id = R.id.kbmPadContainer;
      LinearLayout kbmPadContainer = ViewBindings.findChildViewById(rootView, id);
      if (kbmPadContainer == null) {
        break missingId;
      }

      id = R.id.tvKbmHint;
      TextView tvKbmHint = ViewBindings.findChildViewById(rootView, id);
      if (tvKbmHint == null) {
        break missingId;
      }

      id = R.id.tvKbmPairing;
      TextView tvKbmPairing = ViewBindings.findChildViewById(rootView, id);
      if (tvKbmPairing == null) {
        break missingId;
      }

      id = R.id.tvKbmSaved;
      TextView tvKbmSaved = ViewBindings.findChildViewById(rootView, id);
      if (tvKbmSaved == null) {
        break missingId;
      }

      id = R.id.tvKbmStatus;
      TextView tvKbmStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvKbmStatus == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type fails this cast with a
      // ClassCastException after all lookups have passed.
      return new BtKbmActivityBinding((LinearLayout) rootView, btnKbmClear, btnKbmCopy,
          btnKbmDisconnect, btnKbmEsc, btnKbmInit, btnKbmLeft, btnKbmPaste, btnKbmRight,
          btnKbmSelectAll, btnKbmSend, btnKbmWheelDown, btnKbmWheelUp, btnKbmWinD, etKbmInput,
          kbmDeviceList, kbmPadContainer, tvKbmHint, tvKbmPairing, tvKbmSaved, tvKbmStatus);
    }
    // getResourceName yields the full package:type/entry form, for example
    // "com.syririx.ime:id/btnKbmSend" when the send button is absent, which is then appended to
    // the fixed message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
