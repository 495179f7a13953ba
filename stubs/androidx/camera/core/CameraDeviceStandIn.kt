// Plain stand-in for the phone's camera hardware: which lenses it has, and frames put before it.
package androidx.camera.core

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle

object CameraDeviceStandIn {
    var lenses = setOf(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT)

    /** Puts a Y8 picture before each bound ImageAnalysis whose owner is started; false when none took it. */
    fun showFrame(luminance: ByteArray, width: Int, height: Int): Boolean =
        ProcessCameraProvider.instance.bound.count { (useCase, owner) ->
            useCase is ImageAnalysis && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                useCase.offer(luminance, width, height)
        } > 0
}
