/*
 * Robolectric tests that play the Dart side against the scanner view MainActivity registers. Each
 * test gets a fresh activity with view 1, sends calls through the messenger and reads what the
 * view sent back from receivedByDart. QR frames drawn by zxing go to CameraDeviceStandIn, which
 * hands them to the bound analyzer. Binding, events and scan results reach Dart only when the
 * paused main looper runs, which is why the tests call idle() and idleUntil().
 */
package id.sch.smkbaktikusumah.app_sekolah_mobile

import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.camera.core.CameraDeviceStandIn
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleRegistry
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val VIEW_TYPE = "id.sch.smkbaktikusumah/camerax_scanner_view"
/**
 * Channel of view 1; view n answers on VIEW_TYPE plus _n, as the tests for views 2 and 3 expect.
 */
const val CHANNEL = "${VIEW_TYPE}_1"
const val FRAME_SIZE = 200

/** A frame holding a QR code of [text], or an empty picture for null: a luminance byte a pixel. */
fun frame(text: String?): ByteArray {
    val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, FRAME_SIZE, FRAME_SIZE) }
    // Byte i is pixel x = i % 200, y = i / 200, so i = 401 is x 1, y 2; dark modules become 0 and
    // the rest -1, which is 255 unsigned, or white.
    return ByteArray(FRAME_SIZE * FRAME_SIZE) { if (matrix?.get(it % FRAME_SIZE, it / FRAME_SIZE) == true) 0 else -1 }
}

/**
 * Retries because showFrame gives false while the last frame is still open; it waits for the frame
 * to be taken, not for a scan result.
 */
fun showUntilTaken(text: String?) = frame(text).let { picture -> idleUntil { CameraDeviceStandIn.showFrame(picture, FRAME_SIZE, FRAME_SIZE) } }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done], giving the analyzer thread time between tries. */
fun idleUntil(done: () -> Boolean) {
    // 500 tries 10 ms apart allow roughly five seconds.
    repeat(500) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class NativeCameraXScannerViewTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val engine = activity.flutterEngine
    private val messenger = engine.dartExecutor.binaryMessenger
    private val view = engine.platformViewsController.createView(VIEW_TYPE, 1, mapOf("mode" to "attendance"))

    private fun dart(method: String, arguments: Any? = null, channel: String = CHANNEL) =
        messenger.invokeFromDart(channel, method, arguments).also { idle() }

    private fun received(method: String) =
        messenger.receivedByDart.filter { it.first == CHANNEL && it.second.method == method }.map { it.second.arguments }

    private fun lifecycleObservers() = (activity.lifecycle as LifecycleRegistry).observerCount

    @After
    fun restoreDevice() {
        // lenses is a global var, so a test that drops the front lens would otherwise leak into
        // later tests.
        CameraDeviceStandIn.lenses = setOf(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT)
    }

    @Test
    fun startRegistersTheScannerViewFactory() {
        assertTrue(view is NativeCameraXScannerView)
        val container = view.getView() as FrameLayout
        assertEquals(MATCH_PARENT, container.layoutParams.width)
        assertEquals(MATCH_PARENT, container.layoutParams.height)
        assertTrue(container.getChildAt(0) is PreviewView)
    }

    @Test
    fun creationParamsThatAreNullOrNotAMapStillMakeAView() {
        // Null and a non-map param must still give working views, each answering on its own
        // channel.
        engine.platformViewsController.createView(VIEW_TYPE, 2, null)
        engine.platformViewsController.createView(VIEW_TYPE, 3, "not a map")
        assertEquals(listOf("success", true), dart("switchCamera", channel = "${VIEW_TYPE}_2"))
        assertEquals(listOf("success", true), dart("switchCamera", channel = "${VIEW_TYPE}_3"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(listOf("notImplemented"), dart("scanOnce"))
    }

    @Test
    fun cameraStartsAndReportsReady() {
        idle()
        assertEquals(listOf(null), received("onCameraReady"))
        assertEquals(listOf(mapOf("isTorchOn" to false)), received("onTorchStateChanged"))
    }

    @Test
    fun torchBeforeCameraReadyIsAnError() {
        val notReady = listOf("error", "CAMERA_NOT_READY", "Camera is not initialized yet")
        // Sent without idle, so the camera is not bound yet; both calls must fail alike.
        assertEquals(notReady, messenger.invokeFromDart(CHANNEL, "setTorch", mapOf("torch" to true)))
        assertEquals(notReady, messenger.invokeFromDart(CHANNEL, "toggleTorch"))
    }

    @Test
    fun setTorchRepliesTheRequestedStateAndNoArgumentTurnsItOff() {
        idle()
        assertEquals(listOf("success", true), dart("setTorch", mapOf("torch" to true)))
        assertEquals(mapOf("isTorchOn" to true), received("onTorchStateChanged").last())
        assertEquals(listOf("success", false), dart("setTorch"))
        assertEquals(mapOf("isTorchOn" to false), received("onTorchStateChanged").last())
        dart("switchCamera")
        // ProcessCameraProvider gives a flash unit only to the back lens, so on the front one
        // enableTorch fails; the message is not checked.
        assertEquals(listOf("error", "TORCH_ERROR"), dart("setTorch", mapOf("torch" to true)).take(2))
    }

    @Test
    fun toggleTorchFlipsTheReportedState() {
        idle()
        assertEquals(listOf("success", true), dart("toggleTorch"))
        assertEquals(mapOf("isTorchOn" to true), received("onTorchStateChanged").last())
        assertEquals(listOf("success", false), dart("toggleTorch"))
    }

    @Test
    fun switchCameraRebindsFrontThenBack() {
        idle()
        val observers = lifecycleObservers()
        assertEquals(listOf("success", true), dart("switchCamera"))
        assertEquals(listOf("success", false), dart("switchCamera"))
        // One ready from the start plus one per switch: 1 + 2 = 3.
        assertEquals(3, received("onCameraReady").size)
        assertEquals(observers, lifecycleObservers())
    }

    @Test
    fun switchToAMissingLensReportsCameraError() {
        CameraDeviceStandIn.lenses = setOf(CameraSelector.LENS_FACING_BACK)
        idle()
        // bindToLifecycle throws for the missing front lens; the reply is still success true, but
        // an onCameraError with a string comes instead of a second ready.
        assertEquals(listOf("success", true), dart("switchCamera"))
        assertEquals(1, received("onCameraReady").size)
        assertTrue((received("onCameraError").single() as Map<*, *>)["error"] is String)
    }

    @Test
    fun scannedCodesReachDartTrimmedAndFramesWithoutOneSendNothing() {
        idle()
        // Expects the code trimmed; the blank code and the empty frame must send nothing.
        showUntilTaken(" NIS-1001 ")
        showUntilTaken("   ")
        showUntilTaken(null)
        showUntilTaken("NIS-1002")
        // Scan results reach Dart later through the main looper, so the test waits for both.
        idleUntil { received("onBarcodeScanned").size == 2 }
        assertEquals(listOf(mapOf("code" to "NIS-1001"), mapOf("code" to "NIS-1002")), received("onBarcodeScanned"))
    }

    @Test
    fun disposeUnbindsTheCameraAndSilencesTheView() {
        idle()
        val observers = lifecycleObservers()
        showUntilTaken("NIS-1001")
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Waits up to about five seconds for the result to be posted, without running it, so it is
        // still pending at dispose.
        repeat(500) { if (mainLooper.isIdle) Thread.sleep(10) }
        assertFalse("the scan result waits on the main thread", mainLooper.isIdle)
        val sent = messenger.receivedByDart.size
        engine.platformViewsController.disposeView(1)
        idle()
        assertEquals(sent, messenger.receivedByDart.size)
        assertEquals(observers - 1, lifecycleObservers())
        // False: no bound analyzer takes the frame now.
        assertFalse(CameraDeviceStandIn.showFrame(frame("NIS-1002"), FRAME_SIZE, FRAME_SIZE))
        // With the handler gone, invokeFromDart answers notImplemented.
        assertEquals(listOf("notImplemented"), dart("setTorch"))
    }

    @Test
    fun disposingAnOlderViewLeavesTheNewerOneScanning() {
        engine.platformViewsController.createView(VIEW_TYPE, 2, null)
        idle()
        // View 2's camera must stay bound, or showUntilTaken times out.
        engine.platformViewsController.disposeView(1)
        showUntilTaken("NIS-1001")
    }
}
