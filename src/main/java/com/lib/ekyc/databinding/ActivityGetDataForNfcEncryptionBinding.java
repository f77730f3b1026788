/*
 * Keeps the root LinearLayout and four child views, found once by id. Both inflate overloads
 * inflate without attaching, add the root to the parent themselves when asked, then hand it to
 * bind, which builds the binding only when all four ids are found and otherwise throws a
 * NullPointerException naming the first missing one.
 */
package com.lib.ekyc.databinding;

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

import com.lib.ekyc.R;

/**
 * A view binding for layout/activity_get_data_for_nfc_encryption.xml file.
 */
public final class ActivityGetDataForNfcEncryptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView birthday;

  @NonNull
  public final EditText documentNumber;

  @NonNull
  public final TextView expiry;

  @NonNull
  public final Button nextBtn;

  /**
   * Only bind() calls this, after every child view has been found.
   */
  private ActivityGetDataForNfcEncryptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView birthday, @NonNull EditText documentNumber, @NonNull TextView expiry,
      @NonNull Button nextBtn) {
    this.rootView = rootView;
    this.birthday = birthday;
    this.documentNumber = documentNumber;
    this.expiry = expiry;
    this.nextBtn = nextBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGetDataForNfcEncryptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the returned root is unattached and its layout params aren't resolved
    // against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGetDataForNfcEncryptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false inflate returns the layout's own root, which bind needs, while
    // parent still supplies its layout params.
    View root = inflater.inflate(R.layout.activity_get_data_for_nfc_encryption, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true; a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGetDataForNfcEncryptionBinding bind(@NonNull View rootView) {
    int id;
    // id names the view being looked up, so the error below reports the first missing one.
    missingId: {
      id = R.id.birthday;
      TextView birthday = ViewBindings.findChildViewById(rootView, id);
      if (birthday == null) {
        break missingId;
      }

      id = R.id.documentNumber;
      EditText documentNumber = ViewBindings.findChildViewById(rootView, id);
      if (documentNumber == null) {
        break missingId;
      }

      id = R.id.expiry;
      TextView expiry = ViewBindings.findChildViewById(rootView, id);
      if (expiry == null) {
        break missingId;
      }

      id = R.id.nextBtn;
      Button nextBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextBtn == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new ActivityGetDataForNfcEncryptionBinding((LinearLayout) rootView, birthday,
          documentNumber, expiry, nextBtn);
    }
    // Example: with expiry absent, id still holds R.id.expiry, so the message gives its resource
    // name and nextBtn is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
