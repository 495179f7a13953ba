// Small working replacement for CameraX's ProcessCameraProvider (not served here), on CameraDeviceStandIn.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraDeviceStandIn
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    internal val bound = LinkedHashMap<UseCase, LifecycleOwner>()

    /** Throws IllegalArgumentException when the device has no camera with the selector's lens. */
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase
    ): Camera {
        require(cameraSelector.lensFacing in CameraDeviceStandIn.lenses) {
            "No camera with lens facing ${cameraSelector.lensFacing}"
        }
        // Unlike CameraX, this does not require the main thread, rebinds a use case held by
        // another owner instead of throwing, and keeps entries after the owner is destroyed.
        useCases.forEach { bound[it] = lifecycleOwner }
        // Only the back lens of the stand-in device has a flash unit.
        return Camera(cameraSelector.lensFacing == CameraSelector.LENS_FACING_BACK)
    }

    fun isBound(useCase: UseCase) = useCase in bound

    fun unbind(vararg useCases: UseCase) {
        useCases.forEach { bound.remove(it) }
    }

    fun unbindAll() = bound.clear()

    companion object {
        internal val instance = ProcessCameraProvider()

        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
