// Stand-in for Flutter's engine (a host program, not rebuilt here): it adds plug-ins and attaches
// an activity as an app's engine does, links a Dart-side messenger to the platform's, keeps the
// textures it hands out, and creates the platform views that Dart shows.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.view.TextureRegistry
import java.nio.ByteBuffer

class FlutterEngine(private val context: Context) {
    private val platformHandlers = mutableMapOf<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = mutableMapOf<String, BinaryMessenger.BinaryMessageHandler>()
    private val factories = mutableMapOf<String, PlatformViewFactory>()
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activity: Activity? = null
    private var lastTextureId = 0L

    /** Textures by id, while they are not released. */
    val textures = mutableMapOf<Long, TextureRegistry.SurfaceTextureEntry>()

    /** What Dart sends reaches the platform's handlers, and the reverse. */
    val dartMessenger: BinaryMessenger = LinkedMessenger(dartHandlers, platformHandlers)
    private val binding = FlutterPlugin.FlutterPluginBinding(
        context.applicationContext,
        LinkedMessenger(platformHandlers, dartHandlers),
        object : TextureRegistry {
            override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
                val id = ++lastTextureId
                val texture = SurfaceTexture(id.toInt())
                return object : TextureRegistry.SurfaceTextureEntry {
                    override fun surfaceTexture() = texture
                    override fun id() = id
                    override fun release() {
                        texture.release()
                        textures.remove(id)
                    }
                }.also { textures[id] = it }
            }
        },
        object : PlatformViewRegistry {
            override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) =
                factories.putIfAbsent(viewTypeId, factory) == null
        }
    )

    fun addPlugin(plugin: FlutterPlugin) {
        // Unlike Flutter, whose registry skips a plug-in whose class is already added, this adds
        // duplicates and attaches each one again.
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
        activity?.let { (plugin as? ActivityAware)?.onAttachedToActivity(ActivityPluginBinding(it)) }
    }

    fun attachActivity(activity: Activity) {
        // A second activity is attached without first detaching plug-ins from the earlier one,
        // which Flutter does first.
        this.activity = activity
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }
    }

    /** As when Dart shows a view of [viewType]: null when no factory has that type. */
    fun createPlatformView(viewType: String, viewId: Int, args: ByteBuffer? = null): PlatformView? {
        val factory = factories[viewType] ?: return null
        return factory.create(activity ?: context, viewId, factory.createArgsCodec?.decodeMessage(args))
    }

    /** Detaches the activity, then every plug-in from the engine. */
    fun destroy() {
        // Every ActivityAware plug-in is told, even when no activity was attached, which Flutter
        // skips; the activity field also stays set.
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }

    private class LinkedMessenger(
        private val handlers: MutableMap<String, BinaryMessenger.BinaryMessageHandler>,
        private val peerHandlers: Map<String, BinaryMessenger.BinaryMessageHandler>
    ) : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            val handler = peerHandlers[channel]
            // Handler and reply run at once on the calling thread, while Flutter passes messages
            // across asynchronously.
            if (handler == null) callback?.reply(null) else handler.onMessage(message) { callback?.reply(it) }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }
}
