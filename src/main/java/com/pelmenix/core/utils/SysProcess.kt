/*
 * Tells whether the current process is the app's main process by reading its name from
 * /proc/<pid>/cmdline and comparing it with the package name.
 */
package com.pelmenix.core.utils

import android.content.Context
import android.os.Process
import java.io.BufferedReader
import java.io.FileReader

object SysProcess {

    private fun getProcessName(pid: Int): String? {
        val processName = BufferedReader(FileReader("/proc/$pid/cmdline")).use { it.readLine() }
        if (processName == null || processName.isEmpty()) return processName
        var start = 0
        var end = processName.length - 1
        var startFound = false
        // Skips characters below code 32 (such as NUL padding) at the front, then at the back. For
        // example, "app\0\0" gives start 0 and end 2, so the result is "app". An all-control
        // string such as "\0\0" ends with start 2 and end 1, which gives "".
        while (start <= end) {
            val isControlChar = (processName[if (!startFound) start else end]).code < 32
            if (!startFound) {
                if (!isControlChar) {
                    startFound = true
                } else {
                    start++
                }
            } else if (isControlChar) {
                end--
            } else {
                break
            }
        }
        return processName.substring(start, end + 1)
    }

    fun isMain(context: Context): Boolean {
        val name = getProcessName(Process.myPid())
        // When no name can be read, the process is treated as the main one.
        return name == null || name == context.packageName
    }

}
