// Stand-in for Flutter's Android embedding (no registry here serves it): where a plug-in registers
// its view types.
package io.flutter.plugin.platform

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
