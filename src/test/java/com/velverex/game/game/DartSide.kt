/*
 * Drives the app's retro platform view through the stubbed Flutter engine, acting as the Dart
 * side. DartSide builds MainActivity with Robolectric, open creates a view of type
 * neobox/retroview, and call sends a method on that view's own channel, neobox/retroview_ followed
 * by the view id, returning the answer as a string. Messages sent toward Dart collect in
 * dartExecutor.invoked until a test reads or clears them. The main looper must be idled after each
 * step, so that posted work and flow collection run before anything is checked. SessionExample
 * replays a command script, while RetroPlatformViewTest checks diagnostics, input, save states and
 * disposal.
 */
package com.velverex.game.game

import android.content.pm.PackageManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
open class DartSide {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val engine = activity.get().flutterEngine
    val looper = ShadowLooper.shadowMainLooper()
    /**
     * Stays -1 until open or create stores the id the controller hands out, which starts at 0.
     */
    var id = -1

    fun open(params: Any? = mapOf("corePath" to "examples/core.so", "gamePath" to "examples/game.rom")) {
        id = engine.platformViewsController.create("neobox/retroview", params)
        looper.idle()
    }

    fun call(method: String, argument: Any? = null) = engine.dartExecutor.invokeFromDart("neobox/retroview_$id", method, argument)
}

/** The start: see the README. */
class SessionExample : DartSide() {
    @Test fun play() = File(System.getProperty("session")).forEachLine { line ->
        val words = line.split(' ')
        // Each word after the command becomes key to value, with the value as a Double when it
        // parses: dpad x=1 y=0 gives {x=1.0, y=0.0}.
        val pairs = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=').run { toDoubleOrNull() ?: this } }
        // A lone first argument becomes an Int if it parses, the pairs map if it holds '=', and
        // the raw string otherwise: keyDown 96 passes 96.
        val argument = words.getOrNull(1)?.run { toIntOrNull() ?: if ('=' in this) pairs else this }
        println(line)
        when (words[0]) {
            "create" -> open(argument)
            "dispose" -> engine.platformViewsController.dispose(id)
            "wait" -> looper.idleFor(Duration.ofMillis(words[1].toLong()))
            else -> println("  -> " + call(words[0], argument))
        }
        looper.idle()
        // Printing and then clearing invoked keeps each line's output to what that command
        // triggered.
        engine.dartExecutor.invoked.apply { forEach { println("  <- $it") } }.clear()
    }
}

class RetroPlatformViewTest : DartSide() {
    private fun diags() = engine.dartExecutor.invoked.filter { it.startsWith("neobox/retroview_$id diag ") }.map { it.substringAfter(" diag ") }
    /**
     * Joins the saveState answer with the written file, so one string compares both.
     */
    private fun save(path: String = "target/test.state") = call("saveState", path) + File(path).readText()

    @Test fun startsWithItsThemes() {
        val info = with(activity.get()) { packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA) }
        assertEquals(listOf(0x7f0e00a2, 0x7f0e00a3), listOf(info.theme, info.metaData.getInt("io.flutter.embedding.android.NormalTheme")))
    }

    @Test fun opensTheViewThatReportsItsEventsAndTheFirstFrameOnceAcrossPauseAndResume() {
        open()
        assertEquals("{coreExiste=true, romExiste=true, corePath=examples/core.so, gamePath=examples/game.rom}", call("diag"))
        activity.pause()
        looper.idle()
        activity.resume()
        looper.idle()
        assertEquals(listOf("evento: SurfaceCreated", "OK: núcleo renderizou o 1º frame", "evento: SurfaceCreated"), diags())
    }

    @Test fun diagAndErrorsTellWhatIsMissingWithParamsAtTheirDefaults() {
        val lib = activity.get().applicationInfo.nativeLibraryDir
        open("not a map")
        assertEquals("{coreExiste=false, romExiste=false, corePath=$lib/libfbneo_libretro_android.so, gamePath=}", call("diag"))
        assertEquals(listOf("ERRO: o núcleo (.so) não carregou"), diags())
        open(mapOf("corePath" to "examples/core.so"))
        assertEquals(listOf("ERRO: o ROM não carregou"), diags())
        open(mapOf("coreName" to "other.so"))
        assertTrue("corePath=$lib/other.so," in call("diag"))
    }

    @Test fun inputReachesTheEmulatorWhoseStateSavesResetsAndLoads() {
        open()
        val start = save()
        assertEquals("null", call("keyDown", 96))
        val pressed = save()
        assertEquals(listOf("null", start), listOf(call("keyUp", 96), save()))
        assertEquals("null", call("dpad", mapOf("x" to 1.0)))
        val moved = save("target/test.slot")
        call("dpad", mapOf("x" to 1.0, "y" to 0.0))
        // Three distinct saves show that both the key press and the dpad change the state; the
        // second dpad call is expected to save the same as moved, so a missing y acts as 0.0.
        assertEquals(listOf(3, moved), listOf(setOf(start, pressed, moved).size, save()))
        assertEquals(listOf("null", start, "true", moved, "false"), listOf(call("reset"), save(), call("loadState", "target/test.slot"), save(), call("loadState", "none")))
    }

    @Test fun disposeStopsReportsAndUnhooksTheChannel() {
        id = engine.platformViewsController.create("neobox/retroview", null)
        assertEquals("not implemented", call("noSuchMethod"))
        engine.platformViewsController.dispose(id)
        looper.idle()
        // The list holds only the call's answer, so no diag arrived after dispose and no lifecycle
        // observer remains.
        assertEquals(listOf("not implemented"), diags() + call("diag") + activity.get().observers)
    }
}
