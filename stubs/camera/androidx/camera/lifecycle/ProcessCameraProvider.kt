/*
 * Заглушка CameraX: поставщик камер процесса. Две камеры (тыльная и фронтальная), которые
 * могут работать одновременно; привязка сценариев к жизненному циклу владельца —
 * при его уничтожении сценарии отвязываются.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.DoneFuture
import androidx.camera.core.StubCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    /**
     * This stub always has exactly these two cameras, unlike CameraX, which lists the device's
     * cameras.
     */
    private val cams = mapOf(
        CameraSelector.LENS_FACING_BACK to StubCamera(CameraSelector.LENS_FACING_BACK),
        CameraSelector.LENS_FACING_FRONT to StubCamera(CameraSelector.LENS_FACING_FRONT))
    private val bound = LinkedHashSet<UseCase>()

    companion object {
        private val instance by lazy { ProcessCameraProvider() }
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = DoneFuture(instance)
    }

    /** Пары камер, что работают одновременно. */
    val availableConcurrentCameraInfos: List<List<CameraInfo>>
        get() = listOf(listOf(cams.getValue(CameraSelector.LENS_FACING_BACK), cams.getValue(CameraSelector.LENS_FACING_FRONT)))

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED)
            throw IllegalArgumentException("Trying to bind to a destroyed lifecycle")
        val cam = cams.getValue(selector.lensFacing)
        // A use case that is already bound is moved to this camera without error. CameraX instead
        // throws IllegalStateException when it is bound to another lifecycle.
        for (u in useCases) { if (u in bound) u.detach(); u.attach(cam); bound.add(u) }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) unbind(*useCases) })
        return cam
    }

    fun bindToLifecycle(configs: List<ConcurrentCamera.SingleCameraConfig>): ConcurrentCamera =
        ConcurrentCamera(configs.map { bindToLifecycle(it.lifecycleOwner, it.cameraSelector, *it.useCaseGroup.useCases.toTypedArray()) })

    fun unbind(vararg useCases: UseCase) {
        for (u in useCases) if (bound.remove(u)) u.detach()
    }

    fun unbindAll() = unbind(*bound.toTypedArray())
}
