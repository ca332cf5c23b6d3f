// Stand-in for Flutter's engine.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

/**
 * Unlike Flutter's engine, this starts no Dart runtime.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context)
}

class DartExecutor : BinaryMessenger() {
    val binaryMessenger = this
}
