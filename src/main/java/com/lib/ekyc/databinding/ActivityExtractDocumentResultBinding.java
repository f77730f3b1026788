/*
 * Binds the document-result screen, which has a scroll view, an image of the document, a result
 * text and buttons to confirm or scan again. inflate creates the view tree and hands it to bind.
 * bind resolves ten required children in a fixed order and passes them to the private constructor.
 * If any child is absent, bind stops at the first one and throws instead of returning a partly
 * filled binding.
 */
package com.lib.ekyc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lib.ekyc.R;

/**
 * A view binding for layout/activity_extract_document_result.xml file.
 */
public final class ActivityExtractDocumentResultBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The field is named without the underscore, but bind finds it under R.id.SCROLLER_ID.
   */
  @NonNull
  public final ScrollView SCROLLERID;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final Button confirmResult;

  @NonNull
  public final ImageView document;

  @NonNull
  public final Button nextBtn;

  @NonNull
  public final AppCompatImageView refreshImgv;

  @NonNull
  public final TextView result;

  @NonNull
  public final Button scanAgain;

  @NonNull
  public final TextView textView;

  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * Only bind calls this constructor, and it supplies views that have already been checked for
   * null.
   */
  private ActivityExtractDocumentResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull ScrollView SCROLLERID, @NonNull ConstraintLayout bottomBar,
      @NonNull Button confirmResult, @NonNull ImageView document, @NonNull Button nextBtn,
      @NonNull AppCompatImageView refreshImgv, @NonNull TextView result, @NonNull Button scanAgain,
      @NonNull TextView textView, @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.SCROLLERID = SCROLLERID;
    this.bottomBar = bottomBar;
    this.confirmResult = confirmResult;
    this.document = document;
    this.nextBtn = nextBtn;
    this.refreshImgv = refreshImgv;
    this.result = result;
    this.scanAgain = scanAgain;
    this.textView = textView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExtractDocumentResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated unattached, so parent only supplies layout parameters unless
   * attachToParent is true; in that case parent must be non-null, or addView throws a
   * NullPointerException.
   */
  @NonNull
  public static ActivityExtractDocumentResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_extract_document_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExtractDocumentResultBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, which lets the error path report the exact view that
    // failed.
    int id;
    // Breaking out of this label jumps to the exception below; a normal exit never happens,
    // because the block ends in a return.
    missingId: {
      id = R.id.SCROLLER_ID;
      ScrollView SCROLLERID = ViewBindings.findChildViewById(rootView, id);
      if (SCROLLERID == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.confirmResult;
      Button confirmResult = ViewBindings.findChildViewById(rootView, id);
      if (confirmResult == null) {
        break missingId;
      }

      id = R.id.document;
      ImageView document = ViewBindings.findChildViewById(rootView, id);
      if (document == null) {
        break missingId;
      }

      id = R.id.nextBtn;
      Button nextBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextBtn == null) {
        break missingId;
      }

      id = R.id.refreshImgv;
      AppCompatImageView refreshImgv = ViewBindings.findChildViewById(rootView, id);
      if (refreshImgv == null) {
        break missingId;
      }

      id = R.id.result;
      TextView result = ViewBindings.findChildViewById(rootView, id);
      if (result == null) {
        break missingId;
      }

      id = R.id.scanAgain;
      Button scanAgain = ViewBindings.findChildViewById(rootView, id);
      if (scanAgain == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Runs only after all ten views were found; rootView must be a ConstraintLayout or the cast
      // throws ClassCastException.
      return new ActivityExtractDocumentResultBinding((ConstraintLayout) rootView, SCROLLERID,
          bottomBar, confirmResult, document, nextBtn, refreshImgv, result, scanAgain, textView,
          toolbar);
    }
    // Because lookups run in a fixed order, only the first missing view is reported; if
    // confirmResult and result were both absent, the message would end with ":id/confirmResult".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
