/*
 * Binds the face-detection screen, whose children include a CameraSourcePreview for the camera
 * feed, a GraphicOverlay drawn over it, a ProgressBar used as the face frame, instruction texts
 * and several buttons. inflate builds the tree and passes it to bind. bind resolves twelve
 * required children one at a time, and each lookup must succeed before the next runs. Only when
 * all twelve are found does bind create an instance through the private constructor; otherwise it
 * throws an exception that names the first missing id.
 */
package com.lib.ekyc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lib.ekyc.R;
import com.lib.ekyc.presentation.utils.face.common.CameraSourcePreview;
import com.lib.ekyc.presentation.utils.face.common.GraphicOverlay;

/**
 * A view binding for layout/activity_face_detection_ok.xml file.
 */
public final class ActivityFaceDetectionOkBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the same object as the view given to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final Button button;

  /**
   * A CameraSourcePreview rather than a plain view, so bind needs the layout element with this id
   * to be of that class.
   */
  @NonNull
  public final CameraSourcePreview camera;

  @NonNull
  public final Button captureBtn;

  /**
   * Typed as a ProgressBar, so code that shows the face frame works with it through the
   * ProgressBar API.
   */
  @NonNull
  public final ProgressBar faceFrame;

  @NonNull
  public final GraphicOverlay faceOverlay;

  /**
   * Found under R.id.guideline_center; the underscore is dropped in the field name.
   */
  @NonNull
  public final Guideline guidelineCenter;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView perintah;

  @NonNull
  public final AppCompatImageView preview;

  @NonNull
  public final TextView textView;

  /**
   * Private and free of checks: every argument comes from bind after a successful non-null lookup.
   */
  private ActivityFaceDetectionOkBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull ImageView btnClose, @NonNull Button button,
      @NonNull CameraSourcePreview camera, @NonNull Button captureBtn,
      @NonNull ProgressBar faceFrame, @NonNull GraphicOverlay faceOverlay,
      @NonNull Guideline guidelineCenter, @NonNull TextView message, @NonNull TextView perintah,
      @NonNull AppCompatImageView preview, @NonNull TextView textView) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnClose = btnClose;
    this.button = button;
    this.camera = camera;
    this.captureBtn = captureBtn;
    this.faceFrame = faceFrame;
    this.faceOverlay = faceOverlay;
    this.guidelineCenter = guidelineCenter;
    this.message = message;
    this.perintah = perintah;
    this.preview = preview;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFaceDetectionOkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is never attached by the inflater itself; when attachToParent is true it is added
   * with addView, which needs a non-null parent or throws a NullPointerException.
   */
  @NonNull
  public static ActivityFaceDetectionOkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_face_detection_ok, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFaceDetectionOkBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup so that the error path knows which lookup failed.
    int id;
    // Any failed lookup breaks to the error path below, so the later lookups and the constructor
    // are skipped.
    missingId: {
      id = R.id.bottomBar;
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.camera;
      CameraSourcePreview camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.captureBtn;
      Button captureBtn = ViewBindings.findChildViewById(rootView, id);
      if (captureBtn == null) {
        break missingId;
      }

      id = R.id.faceFrame;
      ProgressBar faceFrame = ViewBindings.findChildViewById(rootView, id);
      if (faceFrame == null) {
        break missingId;
      }

      id = R.id.faceOverlay;
      GraphicOverlay faceOverlay = ViewBindings.findChildViewById(rootView, id);
      if (faceOverlay == null) {
        break missingId;
      }

      id = R.id.guideline_center;
      Guideline guidelineCenter = ViewBindings.findChildViewById(rootView, id);
      if (guidelineCenter == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.perintah;
      TextView perintah = ViewBindings.findChildViewById(rootView, id);
      if (perintah == null) {
        break missingId;
      }

      id = R.id.preview;
      AppCompatImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed; the cast fails with ClassCastException if
      // the root is not a ConstraintLayout.
      return new ActivityFaceDetectionOkBinding((ConstraintLayout) rootView, bottomBar, btnClose,
          button, camera, captureBtn, faceFrame, faceOverlay, guidelineCenter, message, perintah,
          preview, textView);
    }
    // Reports only the first missing view in lookup order; for example, if message and preview
    // were both absent, id would still be R.id.message and the text would end with ":id/message".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
