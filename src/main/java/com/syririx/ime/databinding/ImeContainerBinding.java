/*
 * Gives typed access to the ime_container layout, whose LinearLayout root holds a KeyboardView.
 * inflate builds the tree and hands its root to bind, which checks only the keyboardView id and
 * throws a NullPointerException naming it if absent.
 */
package com.syririx.ime.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syririx.ime.R;
import com.syririx.ime.view.KeyboardView;

public final class ImeContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final KeyboardView keyboardView;

  @NonNull
  public final LinearLayout root;

  private ImeContainerBinding(@NonNull LinearLayout rootView, @NonNull KeyboardView keyboardView,
      @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.keyboardView = keyboardView;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImeContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImeContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is left false so bind gets the layout root rather than the parent; a true
    // attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.ime_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImeContainerBinding bind(@NonNull View rootView) {
    int id = R.id.keyboardView;
    KeyboardView keyboardView = ViewBindings.findChildViewById(rootView, id);
    if (keyboardView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root field and rootView are the same LinearLayout, so getRoot() and root are
    // interchangeable; a non-LinearLayout root fails this cast.
    LinearLayout root = (LinearLayout) rootView;

    return new ImeContainerBinding((LinearLayout) rootView, keyboardView, root);
  }
}
