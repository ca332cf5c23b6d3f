// Stand-in for LibretroDroid: checks its files, renders and keeps its input.
package com.swordfish.libretrodroid

import android.content.Context
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import java.io.File

class GLRetroViewData(context: Context) {
    var coreFilePath = ""
    var gameFilePath = ""
    var systemDirectory = ""
    var savesDirectory = ""
    var shader = ShaderConfig.Default
}

enum class ShaderConfig { Default }

class GLRetroView(context: Context, private val data: GLRetroViewData) : View(context), DefaultLifecycleObserver {
    object SurfaceCreated
    object FrameRendered

    private val resumed = MutableStateFlow(false)
    private val input = sortedSetOf<String>()

    private fun loadError() = if (!File(data.coreFilePath).exists()) 0 else if (!File(data.gameFilePath).exists()) 1 else null

    val glRetroErrors = resumed.filter { it }.mapNotNull { loadError() }
    val glRetroEvents = resumed.transformLatest {
        if (it && loadError() == null) {
            emit(SurfaceCreated)
            while (true) emit(FrameRendered).also { delay(16) }
        }
    }

    override fun onResume(owner: LifecycleOwner) { resumed.value = true }
    override fun onPause(owner: LifecycleOwner) { resumed.value = false }

    fun sendKeyEvent(action: Int, keyCode: Int) = if (action == KeyEvent.ACTION_DOWN) input.add("key $keyCode") else input.remove("key $keyCode")

    fun sendMotionEvent(source: Int, xAxis: Float, yAxis: Float) {
        input.removeIf { it.startsWith("motion $source ") }
        input += "motion $source $xAxis $yAxis"
    }

    /**
     * Unlike LibretroDroid, which asks the loaded core for its save state, this stub writes only
     * the held keys and motion axes as text.
     */
    fun serializeState() = input.joinToString("\n", "libretro state\n").toByteArray()

    fun unserializeState(data: ByteArray) = String(data).split("\n").let { lines ->
        (lines[0] == "libretro state").also { if (it) input.apply { clear(); addAll(lines.drop(1) - "") } }
    }

    fun reset() = input.clear()
}
