// Small working replacement for CameraX's core types (not served here), fed by CameraDeviceStandIn.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.Executor

/** One bound camera; its torch starts off. */
class Camera internal constructor(hasFlashUnit: Boolean) {
    private val torchState = MutableLiveData(TorchState.OFF)
    val cameraInfo = CameraInfo(torchState)
    val cameraControl = CameraControl(torchState, hasFlashUnit)
}

class CameraInfo internal constructor(val torchState: LiveData<Int>)

class CameraControl internal constructor(
    private val torchState: MutableLiveData<Int>,
    private val hasFlashUnit: Boolean
) {
    /** Called on the main thread; the camera reports the new state at once. Fails with no flash unit. */
    fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
        if (!hasFlashUnit) return Futures.immediateFailedFuture(IllegalStateException("No flash unit"))
        torchState.value = if (torch) TorchState.ON else TorchState.OFF
        return Futures.immediateFuture(null)
    }
}

object TorchState {
    const val OFF = 0
    const val ON = 1
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

abstract class UseCase

/** Draws nothing: the device stand-in has no preview stream. */
class Preview private constructor() : UseCase() {
    fun setSurfaceProvider(@Suppress("UNUSED_PARAMETER") surfaceProvider: SurfaceProvider) {}

    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    @Volatile private var frameOpen = false

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Hands the frame to the analyzer on its executor; false, dropping it, while the last one is open. */
    internal fun offer(luminance: ByteArray, width: Int, height: Int): Boolean {
        val analyzer = analyzer ?: return false
        // CameraX's keep-only-latest strategy keeps the newest frame and delivers it once the open
        // one closes; here the frame is lost.
        if (frameOpen) return false
        frameOpen = true
        // Rotation is always 0 here; CameraX reports each frame's rotation relative to the target.
        val proxy = ImageProxy(LuminanceImage(luminance, width, height), ImageInfo(0)) {
            frameOpen = false
        }
        executor!!.execute { analyzer.analyze(proxy) }
        return true
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    /** Only keep-only-latest is offered. */
    class Builder {
        fun setBackpressureStrategy(@Suppress("UNUSED_PARAMETER") strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageInfo internal constructor(val rotationDegrees: Int)

class ImageProxy internal constructor(
    val image: Image?,
    val imageInfo: ImageInfo,
    private val onClose: () -> Unit
) {
    fun close() {
        image?.close()
        onClose()
    }
}

/** An upright Y8 image: one plane, the luminance, a byte a pixel. */
private class LuminanceImage(
    private val luminance: ByteArray,
    private val width: Int,
    private val height: Int
) : Image() {
    private val timestamp = System.nanoTime()
    private val plane = object : Plane() {
        override fun getRowStride() = width
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance).asReadOnlyBuffer()
    }

    override fun getFormat() = ImageFormat.Y8
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = arrayOf(plane)
    /**
     * Empty, so the planes stay readable after close, whereas Android's Image throws
     * IllegalStateException when used after close.
     */
    override fun close() {}
}
