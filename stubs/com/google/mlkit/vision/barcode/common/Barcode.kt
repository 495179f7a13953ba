// Small working replacement for ML Kit's Barcode (its native decoder can't load here).
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0
    }
}
