// Plain stand-in for the phone's camera hardware, which no host here has. The example and tests say
// which lenses the device has and put frames before the bound camera.
package androidx.camera.core

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle

object CameraDeviceStandIn {
    var lenses = setOf(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT)

    /**
     * Puts a picture (a luminance byte a pixel, row by row) before the bound camera: each bound
     * ImageAnalysis whose lifecycle is started gets it. False when none took it.
     */
    fun showFrame(luminance: ByteArray, width: Int, height: Int): Boolean =
        ProcessCameraProvider.instance.bound.count { (useCase, owner) ->
            useCase is ImageAnalysis && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                useCase.offer(luminance, width, height)
        } > 0
}
