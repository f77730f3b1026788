/*
 * Holds typed references to the required child views of the document-capture screen, including the
 * camera preview, the capture and next buttons, the frames and the toolbar. Callers use inflate,
 * which builds the view tree and passes it to bind. bind looks up every child by id and only then
 * calls the private constructor, so a returned instance never has a null field. A missing child
 * makes bind throw an exception that names the first absent id.
 */
package com.lib.ekyc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lib.ekyc.R;
import com.otaliastudios.cameraview.CameraView;

/**
 * A view binding for layout/activity_extract_document.xml file.
 */
public final class ActivityExtractDocumentBinding implements ViewBinding {
  /**
   * Kept private so callers reach it only through getRoot; it is the same view that was given to
   * bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final CameraView camera;

  @NonNull
  public final Button captureBtn;

  @NonNull
  public final AppCompatImageView frame;

  @NonNull
  public final ImageView ktpFrame;

  @NonNull
  public final Button nextBtn;

  @NonNull
  public final AppCompatImageView preview;

  @NonNull
  public final AppCompatImageView refreshImgv;

  @NonNull
  public final TextView textView;

  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * Does no checks of its own; bind is its only caller and passes each view only after confirming
   * it is non-null.
   */
  private ActivityExtractDocumentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull CameraView camera, @NonNull Button captureBtn,
      @NonNull AppCompatImageView frame, @NonNull ImageView ktpFrame, @NonNull Button nextBtn,
      @NonNull AppCompatImageView preview, @NonNull AppCompatImageView refreshImgv,
      @NonNull TextView textView, @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.camera = camera;
    this.captureBtn = captureBtn;
    this.frame = frame;
    this.ktpFrame = ktpFrame;
    this.nextBtn = nextBtn;
    this.preview = preview;
    this.refreshImgv = refreshImgv;
    this.textView = textView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the layout is inflated without parent layout parameters and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityExtractDocumentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false and then attaches by hand, so parent may be null only when
   * attachToParent is false; with true and a null parent, addView throws a NullPointerException.
   */
  @NonNull
  public static ActivityExtractDocumentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_extract_document, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExtractDocumentBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, if the block is left early, it holds the id of the view that
    // was not found.
    int id;
    // Labelled block: a failed lookup breaks out to the error path below and skips the remaining
    // lookups and the constructor.
    missingId: {
      id = R.id.bottomBar;
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.camera;
      CameraView camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.captureBtn;
      Button captureBtn = ViewBindings.findChildViewById(rootView, id);
      if (captureBtn == null) {
        break missingId;
      }

      id = R.id.frame;
      AppCompatImageView frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      id = R.id.ktpFrame;
      ImageView ktpFrame = ViewBindings.findChildViewById(rootView, id);
      if (ktpFrame == null) {
        break missingId;
      }

      id = R.id.nextBtn;
      Button nextBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextBtn == null) {
        break missingId;
      }

      id = R.id.preview;
      AppCompatImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.refreshImgv;
      AppCompatImageView refreshImgv = ViewBindings.findChildViewById(rootView, id);
      if (refreshImgv == null) {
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

      // Reached only when all ten lookups succeed; the cast throws ClassCastException if rootView
      // is not a ConstraintLayout.
      return new ActivityExtractDocumentBinding((ConstraintLayout) rootView, bottomBar, camera,
          captureBtn, frame, ktpFrame, nextBtn, preview, refreshImgv, textView, toolbar);
    }
    // Turns the numeric id into its full resource name; for example, if camera is absent but
    // bottomBar was found, id is R.id.camera and the message ends with the package name followed
    // by ":id/camera".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
