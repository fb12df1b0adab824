package com.pelmenix.yqparking;

import android.os.Process;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Plays the device's part for SysProcess: on a phone the app runs in a process named after its package (that
 * name is the process's /proc/PID/cmdline). Here a small helper process carries that name, and myPid() answers its
 * pid, so the app's own process check reads what a device would give it.
 */
@Implements(Process.class)
public class ShadowAppProcess extends ShadowProcess {
    private static java.lang.Process named;

    @Implementation
    protected static synchronized int myPid() {
        if (named == null) {
            try {
                named = new ProcessBuilder("bash", "-c", "exec -a com.pelmenix.yqparking cat").start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return (int) named.pid();
    }
}
