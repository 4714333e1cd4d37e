/*
 * Follows how the device is held and keeps the capture's target rotation matching, so new photos
 * come out upright.
 */
package com.pridenix.ltzapis

import android.view.OrientationEventListener
import android.view.Surface

// Поворот устройства → целевой поворот снимка ImageCapture.
class OrientationListener(private val activity:MainActivity) : OrientationEventListener(activity) {
    /**
     * Unknown readings, such as a device lying flat, keep the previous rotation.
     */
    override fun onOrientationChanged(d:Int) { if(d==OrientationEventListener.ORIENTATION_UNKNOWN) return
        // Degrees map inversely: 90 gives ROTATION_270, and 315 to 44 fall to ROTATION_0.
        activity.devRot = when { d in 45..134 -> Surface.ROTATION_270; d in 135..224 -> Surface.ROTATION_180
            d in 225..314 -> Surface.ROTATION_90; else -> Surface.ROTATION_0 }
        // Skipped while imageCapture is null.
        activity.imageCapture?.targetRotation = activity.devRot }
}
