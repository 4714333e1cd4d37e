/*
 * Заглушка CameraX: вид превью. Вместо видео — ровная заливка с подписью: сине-серая для
 * тыльной камеры, фиолетовая для фронтальной, чёрная без камеры.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }
    enum class ScaleType { FILL_CENTER }

    var implementationMode = ImplementationMode.PERFORMANCE
    var scaleType = ScaleType.FILL_CENTER

    /** Направление камеры, что сейчас показывается; null — камеры нет. */
    var lensFacing: Int? = null
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }

    init { setWillNotDraw(false); setBackgroundColor(Color.BLACK) }

    val surfaceProvider = Preview.SurfaceProvider { r: SurfaceRequest ->
        post { show(r.lensFacing) }
        r.addRequestCancellationListener({ post(it) }) { show(null) }
    }

    private fun show(facing: Int?) {
        lensFacing = facing
        setBackgroundColor(when (facing) {
            CameraSelector.LENS_FACING_BACK -> Color.rgb(51, 65, 85)
            CameraSelector.LENS_FACING_FRONT -> Color.rgb(76, 29, 149)
            else -> Color.BLACK
        })
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val f = lensFacing ?: return
        paint.textSize = minOf(width, height) / 12f
        c.drawText(if (f == CameraSelector.LENS_FACING_BACK) "Тыльная камера" else "Фронтальная камера",
            width / 2f, height / 2f, paint)
    }
}
