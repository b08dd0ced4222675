// Stand-in for Flutter's Android embedding (no registry here serves it): the activity handed to an
// ActivityAware plug-in.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * Only the activity is kept; Flutter's binding also gives a lifecycle and listeners.
 */
class ActivityPluginBinding(val activity: Activity)
