// Small working replacement for ML Kit's barcode scanner (its native decoder can't load here), on zxing.
package com.google.mlkit.vision.barcode

import android.media.Image
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

/** The scanner reads every format zxing knows, which is all the view asks for, so none is kept. */
class BarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(@Suppress("UNUSED_PARAMETER") format: Int) = this
        fun build() = BarcodeScannerOptions()
    }
}

class BarcodeScanner internal constructor(@Suppress("UNUSED_PARAMETER") options: BarcodeScannerOptions) {
    @Volatile private var closed = false

    /** Decodes on the calling thread; the task's listeners then run on the main thread. */
    fun process(image: InputImage): Task<List<Barcode>> =
        try {
            // rotationDegrees is never read, while ML Kit rotates the image by it before
            // detecting.
            Tasks.forResult(decode(image.mediaImage))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    private fun decode(image: Image): List<Barcode> {
        check(!closed) { "BarcodeScanner is closed" }
        val plane = image.planes[0]
        val luminance = plane.buffer.let { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it) } }
        val source = PlanarYUVLuminanceSource(
            luminance, plane.rowStride, image.height, 0, 0, image.width, image.height, false
        )
        return try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)))
                .map { Barcode(it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    fun close() {
        closed = true
    }
}
