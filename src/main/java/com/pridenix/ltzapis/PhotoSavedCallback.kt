/*
 * Takes the result of a CameraX photo save and posts it through activity.ui: the saved Uri with a
 * size label on success, or a toast on failure.
 */
package com.pridenix.ltzapis

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

class PhotoSavedCallback(
        private val capture: ImageCapture,
        private val activity: MainActivity,
    ) : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(o: ImageCapture.OutputFileResults) {
            // Size comes from the capture use case, for example 4000×3000, and is empty when
            // unknown.
            val actual = capture.resolutionInfo?.resolution
            activity.ui.post { activity.photoSaved(o.savedUri, if (actual!=null) "${actual.width}×${actual.height}" else "") }
        }
        override fun onError(e: ImageCaptureException) {
            // The full exception is logged, while the toast shows only its message.
            Log.w(activity.TAG, "takePicture", e)
            activity.ui.post { activity.toast("Фото не сохранено: ${e.message}") }
            }
    }
