package com.velvovik.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process

object ProcessInfo {

    /** True when this process is the app's main one (its name is the package name). */
    fun isMainProcess(context: Context): Boolean {
        val name = Application.getProcessName()
            ?: (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
            ?: return true
        return name == context.packageName
    }
}
