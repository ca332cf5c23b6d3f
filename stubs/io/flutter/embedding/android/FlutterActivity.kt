// Stand-in for Flutter's FlutterActivity: its engine, views and lifecycle.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.Event.*
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity(), LifecycleOwner {
    lateinit var flutterEngine: FlutterEngine
    val observers = ArrayList<LifecycleObserver>()
    private var state = Lifecycle.State.INITIALIZED

    override val lifecycle = object : Lifecycle() {
        override val currentState get() = state
        override fun removeObserver(observer: LifecycleObserver) { observers -= observer }

        override fun addObserver(observer: LifecycleObserver) {
            observers += observer
            listOf(ON_CREATE, ON_START, ON_RESUME).filter { it.targetState <= state }.forEach { handle(it, listOf(observer)) }
        }
    }

    private fun handle(event: Lifecycle.Event, to: List<LifecycleObserver> = observers.toList()) {
        state = event.targetState
        to.forEach { Lifecycling.lifecycleEventObserver(it).onStateChanged(this, event) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also(::configureFlutterEngine)
        // Flutter's activity shows a FlutterView that draws the Dart UI; this stub shows only the
        // platform-view container.
        setContentView(flutterEngine.platformViewsController.container)
        handle(ON_CREATE)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onStart() { super.onStart(); handle(ON_START) }
    override fun onResume() { super.onResume(); handle(ON_RESUME) }
    override fun onPause() { handle(ON_PAUSE); super.onPause() }
    override fun onStop() { handle(ON_STOP); super.onStop() }
    override fun onDestroy() { handle(ON_DESTROY); super.onDestroy() }
}
