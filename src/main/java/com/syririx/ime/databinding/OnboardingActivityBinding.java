/*
 * Binds the widgets of the onboarding_activity layout to typed fields, so callers can reach each
 * button, card, title and the page flipper without looking them up by id again. Both inflate
 * overloads inflate the layout and pass its root to bind. bind can also be called directly on a
 * view that is already inflated. It looks up each required child by id in a fixed order and builds
 * the holder only when all of them are found. Otherwise it throws an exception naming the first id
 * it could not find, so a binding object never has a null field.
 */
package com.syririx.ime.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syririx.ime.R;

public final class OnboardingActivityBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, while the child views are public final fields that
   * are set once by the constructor.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnEnableIme;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnPrev;

  @NonNull
  public final Button btnStartUse;

  @NonNull
  public final LinearLayout dotsBar;

  @NonNull
  public final LinearLayout onbCard1;

  @NonNull
  public final LinearLayout onbCard2;

  @NonNull
  public final LinearLayout onbCard3;

  @NonNull
  public final LinearLayout onbCard4;

  @NonNull
  public final TextView onbTitle1;

  @NonNull
  public final TextView onbTitle2;

  @NonNull
  public final TextView onbTitle3;

  @NonNull
  public final TextView onbTitle4;

  @NonNull
  public final TextView onbTitle5;

  @NonNull
  public final TextView tvImeStatus;

  @NonNull
  public final TextView tvSkip;

  @NonNull
  public final ViewFlipper vfPages;

  /**
   * Private, so instances come only from bind, after every argument has been checked for null.
   */
  private OnboardingActivityBinding(@NonNull LinearLayout rootView, @NonNull Button btnEnableIme,
      @NonNull Button btnNext, @NonNull Button btnPrev, @NonNull Button btnStartUse,
      @NonNull LinearLayout dotsBar, @NonNull LinearLayout onbCard1, @NonNull LinearLayout onbCard2,
      @NonNull LinearLayout onbCard3, @NonNull LinearLayout onbCard4, @NonNull TextView onbTitle1,
      @NonNull TextView onbTitle2, @NonNull TextView onbTitle3, @NonNull TextView onbTitle4,
      @NonNull TextView onbTitle5, @NonNull TextView tvImeStatus, @NonNull TextView tvSkip,
      @NonNull ViewFlipper vfPages) {
    this.rootView = rootView;
    this.btnEnableIme = btnEnableIme;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.btnStartUse = btnStartUse;
    this.dotsBar = dotsBar;
    this.onbCard1 = onbCard1;
    this.onbCard2 = onbCard2;
    this.onbCard3 = onbCard3;
    this.onbCard4 = onbCard4;
    this.onbTitle1 = onbTitle1;
    this.onbTitle2 = onbTitle2;
    this.onbTitle3 = onbTitle3;
    this.onbTitle4 = onbTitle4;
    this.onbTitle5 = onbTitle5;
    this.tvImeStatus = tvImeStatus;
    this.tvSkip = tvSkip;
    this.vfPages = vfPages;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the root gets no layout params from a parent and the
    // caller must place it, for example by passing getRoot to setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and then adds the view by hand when asked. This way the
    // call returns the layout's own root rather than the parent, and that root is what bind needs.
    View root = inflater.inflate(R.layout.onboarding_activity, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The lookup order decides which id the error reports: if both btnNext and vfPages were
      // missing, only btnNext would be named.
      id = R.id.btnEnableIme;
      // Searches the views beneath rootView for this id and returns null when none matches, which
      // sends control to the error path below.
      Button btnEnableIme = ViewBindings.findChildViewById(rootView, id);
      if (btnEnableIme == null) {
        break missingId;
      }

      id = R.id.btnNext;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPrev;
      Button btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btnStartUse;
      Button btnStartUse = ViewBindings.findChildViewById(rootView, id);
      if (btnStartUse == null) {
        break missingId;
      }

      id = R.id.dotsBar;
      LinearLayout dotsBar = ViewBindings.findChildViewById(rootView, id);
      if (dotsBar == null) {
        break missingId;
      }

      id = R.id.onbCard1;
      LinearLayout onbCard1 = ViewBindings.findChildViewById(rootView, id);
      if (onbCard1 == null) {
        break missingId;
      }

      id = R.id.onbCard2;
      LinearLayout onbCard2 = ViewBindings.findChildViewById(rootView, id);
      if (onbCard2 == null) {
        break missingId;
      }

      id = R.id.onbCard3;
      LinearLayout onbCard3 = ViewBindings.findChildViewById(rootView, id);
      if (onbCard3 == null) {
        break missingId;
      }

      id = R.id.onbCard4;
      LinearLayout onbCard4 = ViewBindings.findChildViewById(rootView, id);
      if (onbCard4 == null) {
        break missingId;
      }

      id = R.id.onbTitle1;
      TextView onbTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (onbTitle1 == null) {
        break missingId;
      }

      id = R.id.onbTitle2;
      TextView onbTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (onbTitle2 == null) {
        break missingId;
      }

      id = R.id.onbTitle3;
      TextView onbTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (onbTitle3 == null) {
        break missingId;
      }

      id = R.id.onbTitle4;
      TextView onbTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (onbTitle4 == null) {
        break missingId;
      }

      id = R.id.onbTitle5;
      TextView onbTitle5 = ViewBindings.findChildViewById(rootView, id);
      if (onbTitle5 == null) {
        break missingId;
      }

      id = R.id.tvImeStatus;
      TextView tvImeStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvImeStatus == null) {
        break missingId;
      }

      id = R.id.tvSkip;
      TextView tvSkip = ViewBindings.findChildViewById(rootView, id);
      if (tvSkip == null) {
        break missingId;
      }

      id = R.id.vfPages;
      ViewFlipper vfPages = ViewBindings.findChildViewById(rootView, id);
      if (vfPages == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException instead of the missing-view message.
      return new OnboardingActivityBinding((LinearLayout) rootView, btnEnableIme, btnNext, btnPrev,
          btnStartUse, dotsBar, onbCard1, onbCard2, onbCard3, onbCard4, onbTitle1, onbTitle2,
          onbTitle3, onbTitle4, onbTitle5, tvImeStatus, tvSkip, vfPages);
    }
    // Reached only through a break, so id still holds the id whose lookup returned null.
    // getResourceName turns it into the full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException matches the @NonNull contract of the fields this binding would
    // otherwise have left null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
