/*
 * Registers a view factory with the engine so Dart can create views of the type id below; the
 * factory gets this activity and the engine's binary messenger.
 */
package id.sch.smkbaktikusumah.app_sekolah_mobile

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "id.sch.smkbaktikusumah/camerax_scanner_view",
            NativeCameraXScannerViewFactory(this, flutterEngine.dartExecutor.binaryMessenger)
        )
    }
}
