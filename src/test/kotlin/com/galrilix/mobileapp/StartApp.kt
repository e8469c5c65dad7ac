package com.galrilix.mobileapp

import android.graphics.Bitmap
import android.graphics.Canvas
import com.galrilix.mobileapp.fragments.security.LoginFragment
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start (kept out of the plain test run): launches the app against the backend
 * replacement, waits for the screen to settle, writes target/screen.png and prints the texts on screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        println("Backend replacement at https://127.0.0.1:" + backend!!.port() + "/")
        launch()
        waitUntil(what = "the login screen") {
            activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is LoginFragment
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to " + png.absolutePath)
        println("Texts on screen:")
        texts().forEach { println("  " + it) }
    }
}
