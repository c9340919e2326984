/*
 * Runs the app once: it builds a driver with the Compose rule, sets up the server and environment,
 * starts the app and lets it settle for five seconds. It then writes a screenshot to the path in
 * the screenshot system property, or to its default, and prints the front activity's name with its
 * screen text.
 */
package com.renvator.evv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app (README): the stand-in server, then SplashScreenActivity in Robolectric with the
 * stand-ins' environment chosen through the setting; prints the text of the screen it reaches and
 * saves a screenshot of it. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val driver = AppDriver(compose).useStandIns().start().settle(5000)
        val shot = driver.screenshot(File(System.getProperty("screenshot", "target/screenshot.png")))
        println("=== ${driver.current.javaClass.simpleName} ===\n${driver.screenText()}\n=== screenshot: ${shot.absolutePath}")
    }
}
