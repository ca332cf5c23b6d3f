/*
 * Wraps a LibretroDroid GLRetroView as a Flutter platform view and links it to Dart over a method
 * channel for each view. The constructor resolves the core, ROM and directory paths from the
 * creation params and builds the view. It then reports errors and events back to Dart as "diag"
 * calls. Dart drives input, save states, reset and path checks through onMethodCall. dispose stops
 * the flow collectors and detaches the channel and the lifecycle observer.
 */
package com.velverex.game.game

import android.content.Context
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.GLRetroViewData
import com.swordfish.libretrodroid.ShaderConfig
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.io.File

class RetroPlatformView(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    messenger: BinaryMessenger,
    viewId: Int,
    params: Map<String, Any?>,
) : PlatformView, MethodChannel.MethodCallHandler {

    private val retroView: GLRetroView
    /**
     * The channel name includes the view id, so each emulator view gets its own channel, and Dart
     * must open the same name.
     */
    private val channel = MethodChannel(messenger, "neobox/retroview_$viewId")
    /**
     * The main dispatcher keeps invokeMethod calls on the platform thread. SupervisorJob stops a
     * failure in one collector from cancelling the other.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    // Caminho do núcleo (.so) usado pelo LibretroDroid.
    private val coreFilePath: String
    /**
     * Empty when no gamePath param is given; the "diag" method treats empty as a missing ROM.
     */
    private val gameFilePath: String
    /**
     * Cleared on the first frame event, so the first-frame message reaches Dart only once.
     */
    private var firstFrame = true

    init {
        val core = (params["coreName"] as? String) ?: "libfbneo_libretro_android.so"
        // Without corePath, the core is looked up by file name in the app's native library
        // directory: coreName "x.so" gives "<nativeLibraryDir>/x.so".
        coreFilePath = (params["corePath"] as? String)
            ?: "${context.applicationInfo.nativeLibraryDir}/$core"
        gameFilePath = (params["gamePath"] as? String) ?: ""

        val data = GLRetroViewData(context).apply {
            // The qualified this is needed because the apply receiver has properties with the same
            // names.
            this.coreFilePath = this@RetroPlatformView.coreFilePath
            this.gameFilePath = this@RetroPlatformView.gameFilePath
            // The system and saves directories both default to the app's filesDir when no param is
            // given.
            systemDirectory = (params["systemDir"] as? String) ?: context.filesDir.absolutePath
            savesDirectory = (params["savesDir"] as? String) ?: context.filesDir.absolutePath
            shader = ShaderConfig.Default
        }
        retroView = GLRetroView(context, data)
        // Registering the view as an observer lets it follow the host lifecycle; dispose removes
        // it again.
        lifecycleOwner.lifecycle.addObserver(retroView)

        channel.setMethodCallHandler(this)
        // Error codes arrive as Int and are turned into text by errName before being sent to Dart.
        retroView.glRetroErrors
            .onEach { channel.invokeMethod("diag", "ERRO: ${errName(it)}") }
            .launchIn(scope)
        retroView.glRetroEvents
            .onEach { event ->
                val name = event.javaClass.simpleName
                // Events are told apart by their class's simple name. Any name containing "Frame"
                // counts as a frame, and every other event is reported to Dart by name.
                if (name.contains("Frame", ignoreCase = true)) {
                    if (firstFrame) {
                        firstFrame = false
                        channel.invokeMethod("diag", "OK: núcleo renderizou o 1º frame")
                    }
                } else channel.invokeMethod("diag", "evento: $name")
            }
            .launchIn(scope)
    }

    /**
     * Unknown codes fall back to the raw number, so 7 gives "erro 7".
     */
    private fun errName(code: Int): String = when (code) {
        0 -> "o núcleo (.so) não carregou"
        1 -> "o ROM não carregou"
        2 -> "OpenGL incompatível"
        3 -> "falha no save/load"
        else -> "erro $code"
    }

    override fun getView(): View = retroView

    override fun dispose() {
        // Cancelling the scope stops both flow collectors, so no "diag" call is sent after
        // disposal.
        scope.cancel()
        channel.setMethodCallHandler(null)
        lifecycleOwner.lifecycle.removeObserver(retroView)
    }

    /**
     * keyDown and keyUp expect a bare Int key code as the argument, and any other type makes the
     * cast throw. saveState and loadState expect a String file path.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "keyDown" -> { retroView.sendKeyEvent(KeyEvent.ACTION_DOWN, call.arguments as Int); result.success(null) }
            "keyUp" -> { retroView.sendKeyEvent(KeyEvent.ACTION_UP, call.arguments as Int); result.success(null) }
            "dpad" -> {
                // A missing x or y defaults to 0.0. Dart doubles are narrowed to Float before
                // being passed to sendMotionEvent along with 0.
                val x = (call.argument<Double>("x") ?: 0.0).toFloat()
                val y = (call.argument<Double>("y") ?: 0.0).toFloat()
                retroView.sendMotionEvent(0, x, y)
                result.success(null)
            }
            // Save state do próprio LibretroDroid (serialize/unserialize),
            // gravado como arquivo bruto no caminho recebido.
            "saveState" -> {
                // Overwrites any existing file at the given path and replies true once the bytes
                // are written.
                File(call.arguments as String).writeBytes(retroView.serializeState())
                result.success(true)
            }
            "loadState" -> {
                val file = File(call.arguments as String)
                // A missing file gives false instead of an exception; otherwise Dart gets whatever
                // unserializeState returns.
                if (file.exists()) result.success(retroView.unserializeState(file.readBytes()))
                else result.success(false)
            }
            "reset" -> { retroView.reset(); result.success(null) }
            // Diagnóstico: o que existe de verdade (core + ROM).
            "diag" -> result.success(
                mapOf(
                    "coreExiste" to File(coreFilePath).exists(),
                    "romExiste" to (gameFilePath.isNotEmpty() && File(gameFilePath).exists()),
                    "corePath" to coreFilePath,
                    "gamePath" to gameFilePath,
                )
            )
            else -> result.notImplemented()
        }
    }
}
