package com.lib.ekyc.presentation.utils.face.common

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing

// Hosts the CameraView that the layout puts inside it (its only child).
class CameraSourcePreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    lateinit var cameraView: CameraView
        private set

    // Camera.CameraInfo facing of the camera in use, as GraphicOverlay expects it.
    val facing: Int
        get() = if (cameraView.facing == Facing.FRONT) Camera.CameraInfo.CAMERA_FACING_FRONT
        else Camera.CameraInfo.CAMERA_FACING_BACK

    override fun onFinishInflate() {
        super.onFinishInflate()
        cameraView = getChildAt(0) as CameraView
    }

    // The camera opens and closes with the owner's lifecycle.
    fun start(owner: LifecycleOwner) {
        cameraView.setLifecycleOwner(owner)
    }
}
