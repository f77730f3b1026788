/*
 * Keeps the root ConstraintLayout and eight child views, among them a CameraView, found once by
 * id. The inflate overloads inflate without attaching, add the root to the parent only when asked,
 * and pass it to bind. bind looks the eight ids up in a fixed order and builds the binding only
 * when every one is found; the first missing id ends it with a NullPointerException carrying that
 * id's resource name.
 */
package com.lib.ekyc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * A view binding for layout/activity_selfie_ktp.xml file.
 */
public final class ActivitySelfieKtpBinding implements ViewBinding {
  /**
   * Private; callers reach the root only through getRoot.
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
  public final Button nextBtn;

  @NonNull
  public final AppCompatImageView preview;

  @NonNull
  public final AppCompatImageView refreshImgv;

  @NonNull
  public final TextView textView;

  /**
   * A ConstraintLayout, not a Toolbar widget, so APIs that need a Toolbar, such as
   * setSupportActionBar, don't accept it.
   */
  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * Only bind() calls this, after every child view has been found.
   */
  private ActivitySelfieKtpBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull CameraView camera, @NonNull Button captureBtn,
      @NonNull Button nextBtn, @NonNull AppCompatImageView preview,
      @NonNull AppCompatImageView refreshImgv, @NonNull TextView textView,
      @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.camera = camera;
    this.captureBtn = captureBtn;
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

  @NonNull
  public static ActivitySelfieKtpBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root comes back unattached and without parent-based layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelfieKtpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns this layout's root for bind; attaching happens
    // on the next line.
    View root = inflater.inflate(R.layout.activity_selfie_ktp, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelfieKtpBinding bind(@NonNull View rootView) {
    int id;
    // id names the view being looked up, so the error below reports the first missing one.
    missingId: {
      // Ids are checked in this order, so with both camera and preview missing the error names
      // camera.
      id = R.id.bottomBar;
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.camera;
      // The cast to CameraView happens at this assignment; a different view class under this id
      // throws ClassCastException here.
      CameraView camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.captureBtn;
      Button captureBtn = ViewBindings.findChildViewById(rootView, id);
      if (captureBtn == null) {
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

      // The cast requires the layout's root to be a ConstraintLayout.
      return new ActivitySelfieKtpBinding((ConstraintLayout) rootView, bottomBar, camera,
          captureBtn, nextBtn, preview, refreshImgv, textView, toolbar);
    }
    // id holds the last id tried, which is the missing one, since each lookup sets id before it
    // runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
