/*
 * Заглушка CameraX (androidx.camera не раздаётся здесь; это библиотека устройства): камера,
 * её управление (зум, экспозиция) и сведения о ней — только то, что зовёт приложение.
 * Зум и индекс экспозиции хранятся и проверяются на диапазон, как у настоящей камеры.
 */
package androidx.camera.core

import android.os.Looper
import android.util.Range
import android.util.Rational
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>
    fun setExposureCompensationIndex(value: Int): ListenableFuture<Int>
}

interface CameraInfo {
    val zoomState: LiveData<ZoomState>
    val exposureState: ExposureState
}

interface ZoomState {
    val zoomRatio: Float
    val maxZoomRatio: Float
    val minZoomRatio: Float
}

interface ExposureState {
    val exposureCompensationIndex: Int
    val exposureCompensationRange: Range<Int>
    val exposureCompensationStep: Rational
    val isExposureCompensationSupported: Boolean
}

/** Готовый (уже завершённый) результат. */
internal class DoneFuture<T>(private val value: T?, private val error: Throwable? = null) : ListenableFuture<T> {
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    override fun cancel(mayInterrupt: Boolean) = false
    override fun isCancelled() = false
    override fun isDone() = true
    override fun get(): T = if (error != null) throw java.util.concurrent.ExecutionException(error) else value as T
    override fun get(timeout: Long, unit: TimeUnit): T = get()
}

/** Камера заглушки: тыльная — с широкоугольником (зум от 0.5), фронтальная — от 1×. */
internal class StubCamera(val lensFacing: Int) : Camera, CameraControl, CameraInfo, ExposureState {
    /**
     * The zoom limits are fixed for each lens here, unlike CameraX, where the device reports them.
     */
    private val minZoom = if (lensFacing == CameraSelector.LENS_FACING_BACK) 0.5f else 1f
    private val maxZoom = if (lensFacing == CameraSelector.LENS_FACING_BACK) 8f else 4f
    private val zoom = MutableLiveData<ZoomState>(state(1f))

    override val cameraControl: CameraControl get() = this
    override val cameraInfo: CameraInfo get() = this
    override val zoomState: LiveData<ZoomState> get() = zoom
    override val exposureState: ExposureState get() = this

    @Volatile override var exposureCompensationIndex = 0
    /**
     * The range and step are fixed here, whereas CameraX reads them from the device.
     */
    override val exposureCompensationRange: Range<Int> = Range(-12, 12)
    override val exposureCompensationStep = Rational(1, 6)
    override val isExposureCompensationSupported = true

    private fun state(r: Float) = object : ZoomState {
        override val zoomRatio = r
        override val maxZoomRatio = maxZoom
        override val minZoomRatio = minZoom
    }

    override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        if (ratio !in minZoom..maxZoom) return DoneFuture(null, IllegalArgumentException("zoom $ratio out of range"))
        if (Looper.myLooper() == Looper.getMainLooper()) zoom.value = state(ratio) else zoom.postValue(state(ratio))
        return DoneFuture(null)
    }

    override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> {
        if (!exposureCompensationRange.contains(value)) return DoneFuture(null, IllegalArgumentException("ev $value out of range"))
        exposureCompensationIndex = value
        return DoneFuture(value)
    }
}
