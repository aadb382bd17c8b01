// Stand-in for the Flutter engine's plugin API: only what the plugin calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * In Flutter this is an interface that also registers activity-result and permission listeners;
 * here it is a plain holder of the activity.
 */
class ActivityPluginBinding(val activity: Activity)
