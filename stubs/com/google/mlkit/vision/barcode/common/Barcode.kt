// Small working replacement for ML Kit's Barcode (ML Kit is served only with an Android native
// decoder that cannot load here).
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0
    }
}
