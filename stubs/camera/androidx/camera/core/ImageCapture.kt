/*
 * Заглушка CameraX: снимок. Пишет настоящий небольшой JPEG (заливка цветом камеры) того
 * размера, что сообщает resolutionInfo, в заданный файл или в MediaStore, и зовёт
 * обратный вызов на переданном исполнителе.
 */
package androidx.camera.core

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Size
import android.view.Surface
import java.io.File
import java.io.OutputStream
import java.util.concurrent.Executor

class ResolutionInfo internal constructor(val resolution: Size)

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor(@Volatile var targetRotation: Int) : UseCase() {

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_INVALID_CAMERA = 4
    }

    class Builder {
        private var rotation = Surface.ROTATION_0
        fun setTargetRotation(r: Int) = apply { rotation = r }
        fun build() = ImageCapture(rotation)
    }

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    class OutputFileOptions private constructor(
        internal val file: File?, internal val resolver: ContentResolver?,
        internal val collection: Uri?, internal val values: ContentValues?,
    ) {
        class Builder private constructor(private val o: OutputFileOptions) {
            constructor(file: File) : this(OutputFileOptions(file, null, null, null))
            constructor(resolver: ContentResolver, collection: Uri, values: ContentValues) :
                this(OutputFileOptions(null, resolver, collection, values))
            fun build() = o
        }
    }

    /** Кадр 3:4, по повороту: портрет при 0°/180°, иначе альбом. */
    val resolutionInfo: ResolutionInfo?
        get() = if (camera == null) null else ResolutionInfo(
            if (targetRotation == Surface.ROTATION_0 || targetRotation == Surface.ROTATION_180) Size(480, 640) else Size(640, 480))

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val cam = camera
        val res = resolutionInfo
        if (cam == null || res == null) {
            executor.execute { callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)) }
            return
        }
        Thread({
            try {
                val uri: Uri
                val out: OutputStream
                if (options.file != null) {
                    uri = Uri.fromFile(options.file); out = options.file.outputStream()
                } else {
                    uri = options.resolver!!.insert(options.collection!!, options.values)
                        ?: throw IllegalStateException("MediaStore insert failed")
                    out = options.resolver.openOutputStream(uri) ?: throw IllegalStateException("no stream")
                }
                val bmp = Bitmap.createBitmap(res.resolution.width, res.resolution.height, Bitmap.Config.ARGB_8888)
                // Writes a flat colour per lens at a fixed 480×640 or 640×480 size, unlike
                // CameraX, which saves a camera frame.
                bmp.eraseColor(if (cam.lensFacing == CameraSelector.LENS_FACING_BACK) Color.rgb(51, 65, 85) else Color.rgb(76, 29, 149))
                out.use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                bmp.recycle()
                executor.execute { callback.onImageSaved(OutputFileResults(uri)) }
            } catch (e: Exception) {
                executor.execute { callback.onError(ImageCaptureException(ERROR_FILE_IO, "Failed to write image: ${e.message}", e)) }
            }
        }, "stub-capture").start()
    }
}
