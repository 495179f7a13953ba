/*
 * Shows a live camera preview inside a Flutter platform view, passes its frames to an ML Kit
 * barcode scanner and reports results over a method channel owned by this view. Construction wires
 * the channel, adds the preview to the container and requests the camera provider asynchronously.
 * When the provider arrives, bindCameraUseCases binds preview and analysis to the lifecycle owner
 * and starts observing torch state. Dart calls act on the bound camera, and switchCamera rebinds
 * everything for the other lens. The four events (onTorchStateChanged, onBarcodeScanned,
 * onCameraReady, onCameraError) are posted to the main looper and dropped once dispose has set
 * isDisposed.
 */
package id.sch.smkbaktikusumah.app_sekolah_mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class NativeCameraXScannerView(
    private val context: Context,
    private val viewId: Int,
    private val creationParams: Map<String?, Any?>?,
    private val lifecycleOwner: LifecycleOwner,
    private val messenger: BinaryMessenger
) : PlatformView, MethodChannel.MethodCallHandler {

    /**
     * The viewId suffix gives each view instance its own channel, so calls and events for separate
     * scanners never mix.
     */
    private val channel: MethodChannel = MethodChannel(
        messenger,
        "id.sch.smkbaktikusumah/camerax_scanner_view_$viewId"
    )

    /**
     * Events are sent through this handler so they run on the main looper, whichever thread the
     * analyzer, ML Kit or observer callback ran on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val container = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private val previewView: PreviewView = PreviewView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        implementationMode = PreviewView.ImplementationMode.PERFORMANCE
        // FIT_CENTER shows the whole camera frame, letterboxed, instead of cropping it to fill the
        // container.
        scaleType = PreviewView.ScaleType.FIT_CENTER
    }

    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var previewUseCase: Preview? = null
    private var analysisUseCase: ImageAnalysis? = null
    private var barcodeScanner: BarcodeScanner? = null
    private var analyzerExecutor: ExecutorService? = null

    /**
     * Only torchObserver updates this value, so it reflects what the camera last reported rather
     * than what was last requested; toggleTorch reads it.
     */
    private var isTorchOn = false
    private var currentLensFacing = CameraSelector.LENS_FACING_BACK
    /**
     * Set once, by dispose; every asynchronous callback checks it so that no work or channel
     * traffic happens after disposal.
     */
    private var isDisposed = false

    /**
     * Caches the reported torch state and forwards it to Dart. It is removed before each rebind
     * and on dispose, so a replaced camera cannot report into this view.
     */
    private val torchObserver = Observer { torchState: Int ->
        isTorchOn = torchState == TorchState.ON
        mainHandler.post {
            if (!isDisposed) {
                channel.invokeMethod("onTorchStateChanged", mapOf("isTorchOn" to isTorchOn))
            }
        }
    }

    /**
     * The handler is installed before the camera exists, so Dart calls are accepted at once; torch
     * calls answer CAMERA_NOT_READY until binding succeeds.
     */
    init {
        channel.setMethodCallHandler(this)
        container.addView(previewView)
        setupCamera()
    }

    private fun setupCamera() {
        Log.i(TAG, "Initializing NativeCameraXScannerView (viewId=$viewId)...")
        
        // 1. Initialize Barcode Scanner
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            .build()
        barcodeScanner = BarcodeScanning.getClient(options)
        
        // 2. Single thread executor for ML Kit analysis
        analyzerExecutor = Executors.newSingleThreadExecutor()

        val providerFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor. The isDisposed check skips binding if the view
        // was disposed while the provider was loading.
        providerFuture.addListener({
            if (isDisposed) return@addListener
            try {
                cameraProvider = providerFuture.get()
                bindCameraUseCases()
            } catch (e: Exception) {
                Log.e(TAG, "Error obtaining ProcessCameraProvider: ${e.message}", e)
                notifyCameraError(e.message ?: "Camera provider error")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Unbinds only this view's preview and analysis use cases, and only those still bound, leaving
     * any others on the shared provider untouched. It then clears both references.
     */
    private fun unbindCurrentUseCases() {
        val provider = cameraProvider ?: return
        val useCasesToUnbind = mutableListOf<UseCase>()
        
        previewUseCase?.let { preview ->
            if (provider.isBound(preview)) {
                useCasesToUnbind.add(preview)
            }
        }
        analysisUseCase?.let { analysis ->
            if (provider.isBound(analysis)) {
                useCasesToUnbind.add(analysis)
            }
        }
        
        if (useCasesToUnbind.isNotEmpty()) {
            provider.unbind(*useCasesToUnbind.toTypedArray())
            Log.i(TAG, "Unbound ${useCasesToUnbind.size} scanner-specific use cases.")
        }
        
        previewUseCase = null
        analysisUseCase = null
    }

    /**
     * Rebuilds from scratch. It removes the old torch observer, unbinds every use case on the
     * provider, then builds and binds a new preview and analysis for currentLensFacing. Failures
     * are reported as onCameraError instead of being thrown.
     */
    private fun bindCameraUseCases() {
        val provider = cameraProvider ?: return
        if (isDisposed) return

        try {
            camera?.cameraInfo?.torchState?.removeObserver(torchObserver)
            provider.unbindAll()

            val cameraSelector = if (currentLensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }

            // 1. Live Preview Use Case
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            previewUseCase = preview

            // 2. Real-time Barcode Analysis Use Case
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            // setupCamera creates the executor before it requests the provider, so it already
            // exists when this listener path runs.
            imageAnalysis.setAnalyzer(analyzerExecutor!!) { proxy: ImageProxy ->
                if (isDisposed) {
                    proxy.close()
                    return@setAnalyzer
                }

                val mediaImage = proxy.image
                if (mediaImage != null) {
                    val inputImage = InputImage.fromMediaImage(
                        mediaImage,
                        proxy.imageInfo.rotationDegrees
                    )

                    barcodeScanner?.process(inputImage)
                        ?.addOnSuccessListener { barcodes: List<Barcode> ->
                            if (isDisposed) return@addOnSuccessListener
                            // Takes the first barcode with a non-blank raw value and trims it. For
                            // example, values [" ", " AB12 "] give "AB12". A frame with no such
                            // value sends nothing.
                            var firstCode: String? = null
                            for (barcode in barcodes) {
                                val rawValue = barcode.rawValue
                                if (!rawValue.isNullOrBlank()) {
                                    firstCode = rawValue.trim()
                                    break
                                }
                            }

                            if (firstCode != null) {
                                // One event is sent per frame that holds a code, so a code that
                                // stays in view is reported again on later frames.
                                mainHandler.post {
                                    if (!isDisposed) {
                                        channel.invokeMethod("onBarcodeScanned", mapOf("code" to firstCode))
                                    }
                                }
                            }
                        }
                        ?.addOnFailureListener { e: Exception ->
                            Log.e(TAG, "Barcode analyzer error: ${e.message}")
                        }
                        ?.addOnCompleteListener {
                            // Closing here, on completion, keeps the frame open until ML Kit has
                            // finished with it, whether processing succeeded or failed.
                            proxy.close()
                        }
                } else {
                    proxy.close()
                }
            }
            analysisUseCase = imageAnalysis

            // 3. Bind to lifecycle
            camera = provider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageAnalysis
            )

            // 4. Listen for Torch State Changes
            camera?.cameraInfo?.torchState?.observe(lifecycleOwner, torchObserver)

            Log.i(TAG, "Camera bound to lifecycle successfully. Lens: $currentLensFacing")
            notifyCameraReady()
        } catch (e: Exception) {
            Log.e(TAG, "Error binding camera use cases: ${e.message}", e)
            notifyCameraError(e.message ?: "Failed to bind camera use cases")
        }
    }

    private fun notifyCameraReady() {
        mainHandler.post {
            if (!isDisposed) {
                channel.invokeMethod("onCameraReady", null)
            }
        }
    }

    private fun notifyCameraError(error: String) {
        mainHandler.post {
            if (!isDisposed) {
                channel.invokeMethod("onCameraError", mapOf("error" to error))
            }
        }
    }

    /**
     * Replies on the main executor once the torch request completes: success carries the requested
     * state, and a failure carries TORCH_ERROR with the exception message.
     */
    private fun enableTorch(cam: Camera, state: Boolean, result: MethodChannel.Result) {
        val future = cam.cameraControl.enableTorch(state)
        future.addListener({
            try {
                future.get()
                result.success(state)
            } catch (e: Exception) {
                result.error("TORCH_ERROR", e.message, null)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setTorch" -> {
                // A missing or null "torch" argument is treated as a request to turn the torch
                // off.
                val targetState = call.argument<Boolean>("torch") ?: false
                val cam = camera
                if (cam != null) {
                    // The reply waits for the enable call to finish and carries the requested
                    // state, or TORCH_ERROR when it failed.
                    enableTorch(cam, targetState, result)
                } else {
                    result.error("CAMERA_NOT_READY", "Camera is not initialized yet", null)
                }
            }
            "toggleTorch" -> {
                // The next state is the opposite of the last state the observer reported.
                val nextState = !isTorchOn
                val cam = camera
                if (cam != null) {
                    enableTorch(cam, nextState, result)
                } else {
                    result.error("CAMERA_NOT_READY", "Camera is not initialized yet", null)
                }
            }
            "switchCamera" -> {
                // Flips between back and front. For example, the back lens becomes front and the
                // front lens becomes back.
                currentLensFacing = if (currentLensFacing == CameraSelector.LENS_FACING_BACK) {
                    CameraSelector.LENS_FACING_FRONT
                } else {
                    CameraSelector.LENS_FACING_BACK
                }
                bindCameraUseCases()
                // Replies true when the front lens is now selected. The reply is sent even when
                // binding failed, because that failure reaches Dart separately as onCameraError.
                result.success(currentLensFacing == CameraSelector.LENS_FACING_FRONT)
            }
            else -> result.notImplemented()
        }
    }

    override fun getView(): View {
        return container
    }

    /**
     * isDisposed is set first so that callbacks already queued do nothing. Clearing the handler
     * stops further Dart calls from reaching this view.
     */
    override fun dispose() {
        Log.i(TAG, "Disposing NativeCameraXScannerView (viewId=$viewId)...")
        isDisposed = true
        channel.setMethodCallHandler(null)
        try {
            camera?.cameraInfo?.torchState?.removeObserver(torchObserver)
            unbindCurrentUseCases()
            cameraProvider = null
            camera = null
            // The scanner is closed after the use cases are unbound, so no new frames arrive to
            // use it.
            barcodeScanner?.close()
            barcodeScanner = null
            // shutdown lets queued analysis tasks finish but accepts no new ones.
            analyzerExecutor?.shutdown()
            analyzerExecutor = null
            Log.i(TAG, "NativeCameraXScannerView disposed cleanly.")
        } catch (e: Exception) {
            Log.e(TAG, "Error disposing NativeCameraXScannerView: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG = "NativeCameraXScanner"
    }
}
