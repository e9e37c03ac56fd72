/*
 * Stand-in for React Native's application context: the application, with the current activity.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(application: Context, var currentActivity: Activity? = null) : ContextWrapper(application)
