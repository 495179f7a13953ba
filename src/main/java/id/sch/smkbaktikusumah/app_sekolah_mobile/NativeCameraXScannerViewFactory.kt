/*
 * Creates one scanner view for each platform-view request, passing along the shared lifecycle
 * owner and messenger.
 */
package id.sch.smkbaktikusumah.app_sekolah_mobile

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeCameraXScannerViewFactory(
    private val lifecycleOwner: LifecycleOwner,
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map become null creation parameters instead of causing an
        // exception.
        val creationParams = args as? Map<String?, Any?>
        return NativeCameraXScannerView(
            context,
            viewId,
            creationParams,
            lifecycleOwner,
            messenger
        )
    }
}
