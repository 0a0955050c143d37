// Stand-in for the Flutter embedding's engine, Dart executor and renderer (served by no registry
// here). The messenger routes channels in process; the renderer hands out texture surfaces backed
// by a real android.view.Surface.
package io.flutter.embedding.engine

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

/**
 * This stub ignores the context and starts nothing, whereas Flutter's constructor loads its native
 * library and starts the engine.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class FlutterRenderer : TextureRegistry {
    /** Live producers by texture id. */
    val producers = LinkedHashMap<Long, Producer>()
    private var nextId = 0L

    override fun createSurfaceProducer(): TextureRegistry.SurfaceProducer {
        val producer = Producer(nextId++)
        producers[producer.id()] = producer
        return producer
    }

    fun onSurfacesCleanup() {
        producers.values.toList().forEach { it.cleanup() }
    }

    fun onSurfacesAvailable() {
        producers.values.toList().forEach { it.available() }
    }

    inner class Producer(private val id: Long) : TextureRegistry.SurfaceProducer {
        var width = 1
            private set
        var height = 1
            private set
        private var texture: SurfaceTexture? = null
        private var currentSurface: Surface? = null
        private var callback: TextureRegistry.SurfaceProducer.Callback? = null

        override fun id(): Long = id

        override fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
            texture?.setDefaultBufferSize(width, height)
        }

        override val surface: Surface
            get() = currentSurface ?: newSurface()

        private fun newSurface(): Surface {
            val t = SurfaceTexture(id.toInt())
            t.setDefaultBufferSize(width, height)
            texture = t
            return Surface(t).also { currentSurface = it }
        }

        override fun setCallback(callback: TextureRegistry.SurfaceProducer.Callback?) {
            this.callback = callback
        }

        override fun release() {
            dropSurface()
            callback = null
            producers.remove(id)
        }

        internal fun cleanup() {
            callback?.onSurfaceCleanup()
            dropSurface()
        }

        internal fun available() {
            newSurface()
            callback?.onSurfaceAvailable()
        }

        private fun dropSurface() {
            currentSurface?.release()
            texture?.release()
            currentSurface = null
            texture = null
        }
    }
}
