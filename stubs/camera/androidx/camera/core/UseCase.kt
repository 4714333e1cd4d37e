/*
 * Заглушка CameraX: сценарии использования камеры (превью, снимок) и их привязка.
 * Превью отдаёт в PreviewView запрос поверхности с направлением камеры — заглушка
 * рисует вместо кадра ровную заливку, по которой видно, какая камера включена.
 */
package androidx.camera.core

import java.util.concurrent.Executor

abstract class UseCase {
    internal var camera: StubCamera? = null
        private set

    internal open fun attach(cam: StubCamera) { camera = cam }
    internal open fun detach() { camera = null }
}

/** Запрос поверхности для превью; [lensFacing] — какая камера её заполнит. */
class SurfaceRequest internal constructor(val lensFacing: Int) {
    private var ended: Runnable? = null
    private var done = false

    /** Слушатель окончания запроса (камера отвязана). */
    fun addRequestCancellationListener(executor: Executor, listener: Runnable) {
        if (done) executor.execute(listener) else ended = Runnable { executor.execute(listener) }
    }

    internal fun end() { done = true; ended?.run(); ended = null }
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider { fun onSurfaceRequested(request: SurfaceRequest) }

    private var provider: SurfaceProvider? = null
    private var request: SurfaceRequest? = null

    class Builder { fun build() = Preview() }

    fun setSurfaceProvider(p: SurfaceProvider?) {
        request?.end(); request = null
        provider = p
        camera?.let { request(it) }
    }

    private fun request(cam: StubCamera) {
        val p = provider ?: return
        request = SurfaceRequest(cam.lensFacing).also { p.onSurfaceRequested(it) }
    }

    override fun attach(cam: StubCamera) { super.attach(cam); request(cam) }
    override fun detach() { super.detach(); request?.end(); request = null }
}

/** Группа сценариев для одновременной работы камер. */
class UseCaseGroup private constructor(val useCases: List<UseCase>) {
    class Builder {
        private val list = ArrayList<UseCase>()
        fun addUseCase(u: UseCase) = apply { list.add(u) }
        fun build() = UseCaseGroup(list.toList())
    }
}

/** Две камеры сразу (тыльная и фронтальная). */
class ConcurrentCamera internal constructor(val cameras: List<Camera>) {
    class SingleCameraConfig(
        val cameraSelector: CameraSelector,
        val useCaseGroup: UseCaseGroup,
        val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    )
}
