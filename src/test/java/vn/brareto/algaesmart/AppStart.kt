/*
 * The start of the app in its host here, Robolectric (README gives the command): MainActivity with
 * the server address of -Dalgaesmart.server written as the saved setting (and -Dalgaesmart.token,
 * if given, as a saved session), left to settle, then what it shows is written to target/start.png.
 */
package vn.brareto.algaesmart

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import vn.brareto.algaesmart.data.SecureStorage

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val storage = SecureStorage(ApplicationProvider.getApplicationContext())
        System.getProperty("algaesmart.server")?.let { storage.setServerUrl(it) }
        System.getProperty("algaesmart.token")?.let { storage.saveSession(it, null) }
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        repeat(40) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
