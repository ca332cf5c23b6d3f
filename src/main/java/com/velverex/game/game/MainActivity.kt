/*
 * Flutter host activity that lets Dart embed the emulator view under the view type
 * "neobox/retroview".
 */
package com.velverex.game.game

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The activity itself is passed as the lifecycle owner, so each emulator view observes
        // this activity's lifecycle.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "neobox/retroview",
            RetroViewFactory(this, flutterEngine.dartExecutor.binaryMessenger),
        )
    }
}
