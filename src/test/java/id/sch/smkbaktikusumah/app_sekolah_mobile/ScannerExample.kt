/*
 * Plays one scripted Dart session and prints it. View 1 is created, and each code in the
 * comma-separated system property codes is shown as a QR frame and awaited until it is reported.
 * Four calls are then sent and their replies printed. Finally the view is disposed and every call
 * Dart received is listed.
 */
package id.sch.smkbaktikusumah.app_sekolah_mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start: plays the Dart side against MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScannerExample {
    @Test
    fun run() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
        val messenger = engine.dartExecutor.binaryMessenger

        engine.platformViewsController.createView(VIEW_TYPE, 1, null)
        // -Dcodes=A,,B gives A and B; an unset property gives no codes.
        val codes = System.getProperty("codes", "").split(',').filter { it.isNotBlank() }
        codes.forEach { showUntilTaken(it) }
        idleUntil { messenger.receivedByDart.count { it.second.method == "onBarcodeScanned" } == codes.size }
        for ((method, arguments) in listOf("setTorch" to mapOf("torch" to true), "toggleTorch" to null, "switchCamera" to null, "scanOnce" to null)) {
            val reply = messenger.invokeFromDart(CHANNEL, method, arguments)
            idleUntil { reply.isNotEmpty() }
            println("$method $arguments replied $reply")
        }
        engine.platformViewsController.disposeView(1)
        idle()
        messenger.receivedByDart.forEach { (_, call) -> println("Dart received ${call.method} ${call.arguments}") }
    }
}
