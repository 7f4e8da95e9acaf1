package com.calnovan.ledgerpro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the host's part. It starts the account-server and AI stand-ins on loopback,
 * points the app's settings at them (AppEnvironment), launches MainActivity under Robolectric as a
 * first start, prints the texts on the screen and writes target/start/screen.png.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val env = AppEnvironment(onboarded = System.getProperty("start.onboarded") == "true")
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(env).around(rule)

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    @Test
    fun start() {
        rule.waitUntil(10_000) { texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).isNotEmpty() }
        rule.mainClock.advanceTimeBy(2_000)
        Thread.sleep(1_000)
        rule.waitForIdle()
        println("[start] account stand-in at ${env.account.baseUrl}, AI stand-in at ${BuildConfig.AI_BASE_URL}")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("[screen] $it") }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screenshot ${out.absolutePath}")
    }
}
