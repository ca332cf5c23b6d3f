// Stand-in for Flutter's platform views, with the Dart side's end.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

/**
 * Unlike Flutter, which keeps the codec to decode creation args, this stub drops it and passes
 * args unchanged.
 */
abstract class PlatformViewFactory(codec: StandardMessageCodec) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewsController(private val context: Context) {
    val registry = this
    val factories = HashMap<String, PlatformViewFactory>()
    val container = FrameLayout(context)
    private val views = HashMap<Int, PlatformView>()
    private var nextId = 0

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) { factories[viewTypeId] = factory }

    fun create(viewType: String, params: Any?) = nextId++.also {
        views[it] = factories.getValue(viewType).create(context, it, params).apply { container.addView(getView()) }
    }

    fun dispose(viewId: Int) = views.remove(viewId)?.run { container.removeView(getView()); dispose() }
}
