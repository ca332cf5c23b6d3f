/*
 * Builds one RetroPlatformView for each platform view Dart creates, sharing the activity's
 * lifecycle owner and messenger. Creation args are decoded with StandardMessageCodec.
 */
package com.velverex.game.game

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class RetroViewFactory(
    private val lifecycleOwner: LifecycleOwner,
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Args that are not a map become an empty map, so the view falls back to its default
        // paths.
        val params = (args as? Map<String, Any?>) ?: emptyMap()
        return RetroPlatformView(context, lifecycleOwner, messenger, viewId, params)
    }
}
