package com.torlelia.copilot

import android.app.ActivityManager
import android.os.Debug
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

/** A phone answers getProcessMemoryInfo with one entry per process id; Robolectric answers null. */
@Implements(ActivityManager::class)
class PhoneActivityManager : ShadowActivityManager() {

    @Implementation
    protected fun getProcessMemoryInfo(pids: IntArray): Array<Debug.MemoryInfo> = Array(pids.size) { Debug.MemoryInfo() }
}
