// Stand-in for the Flutter embedding's TextureRegistry (served by no registry here).
package io.flutter.view

import android.view.Surface

/**
 * Only createSurfaceProducer here; Flutter's TextureRegistry also creates surface textures.
 */
interface TextureRegistry {
    fun createSurfaceProducer(): SurfaceProducer

    interface SurfaceProducer {
        fun id(): Long

        fun setSize(width: Int, height: Int)

        val surface: Surface

        fun setCallback(callback: Callback?)

        fun release()

        interface Callback {
            fun onSurfaceAvailable()

            fun onSurfaceCleanup()
        }
    }
}
