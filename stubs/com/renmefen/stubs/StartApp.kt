// The start command (README): runs the real MainActivity under Robolectric against the stand-in server and saves a
// screenshot of what it shows to target/start.png. Run it with `mvn -B test -Dtest=StartApp`.
package com.renmefen.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renmefen.mobile.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    init { StandIn.shared }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val shot = File(System.getProperty("krm.shot", "target/start.png"))
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start screen ${bitmap.width}x${bitmap.height} -> ${shot.absolutePath}")
    }
}
