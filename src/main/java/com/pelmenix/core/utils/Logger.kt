/*
 * Routes log calls through a swappable ILogger sink held in one process-wide field, which defaults
 * to a sink that writes to android.util.Log. Each public method forwards to the current sink and
 * does nothing when the sink is null, so setLogger(null) silences every level and makes
 * debuggable() return false. Format arguments are applied only when at least one is passed, so a
 * message holding a bare % goes out as written when called with no arguments.
 */
package com.pelmenix.core.utils

object Logger {

    private val debugLog = object : ILogger {

        override fun v(tag: String?, msg: String, vararg obj: Any?) {
            // String.format uses the default locale, so for example decimal separators in the
            // output follow the device settings.
            android.util.Log.v(tag, if (obj.isNotEmpty()) String.format(msg, *obj) else msg)
        }

        override fun i(tag: String?, msg: String, vararg obj: Any?) {
            android.util.Log.i(tag, if (obj.isNotEmpty()) String.format(msg, *obj) else msg)
        }

        override fun d(tag: String?, msg: String, vararg obj: Any?) {
            android.util.Log.d(tag, if (obj.isNotEmpty()) String.format(msg, *obj) else msg)
        }

        override fun w(tag: String?, msg: String, vararg obj: Any?) {
            android.util.Log.w(tag, if (obj.isNotEmpty()) String.format(msg, *obj) else msg)
        }

        override fun e(tag: String?, msg: String, vararg obj: Any?) {
            android.util.Log.e(tag, if (obj.isNotEmpty()) String.format(msg, *obj) else msg)
        }

        // Puts the formatted message and the full stack trace into one error entry, separated by
        // two spaces.
        override fun printErrStackTrace(tag: String?, tr: Throwable, format: String, vararg obj: Any?) {
            val log = if (obj.isNotEmpty()) String.format(format, *obj) else format
            android.util.Log.e(tag, log + "  " + android.util.Log.getStackTraceString(tr))
        }
    }

    /**
     * Plain var with no synchronization, so a swap made on one thread has no guaranteed visibility
     * on others.
     */
    private var impl: ILogger? = debugLog

    fun setLogger(imp: ILogger?) {
        this.impl = imp
    }

    fun v(tag: String?, msg: String, vararg obj: Any?) {
        impl?.v(tag, msg, *obj)
    }

    fun e(tag: String?, msg: String, vararg obj: Any?) {
        impl?.e(tag, msg, *obj)
    }

    fun w(tag: String?, msg: String, vararg obj: Any?) {
        impl?.w(tag, msg, *obj)
    }

    fun i(tag: String?, msg: String, vararg obj: Any?) {
        impl?.i(tag, msg, *obj)
    }

    fun d(tag: String?, msg: String, vararg obj: Any?) {
        impl?.d(tag, msg, *obj)
    }

    fun printErrStackTrace(tag: String?, tr: Throwable, format: String, vararg obj: Any?) {
        impl?.printErrStackTrace(tag, tr, format, *obj)
    }

    /**
     * True for any non-null sink, including a custom one passed to setLogger, not only the default
     * Android sink.
     */
    fun debuggable(): Boolean {
        return impl != null
    }

    interface ILogger {

        fun v(tag: String?, msg: String, vararg obj: Any?)

        fun i(tag: String?, msg: String, vararg obj: Any?)

        fun d(tag: String?, msg: String, vararg obj: Any?)

        fun w(tag: String?, msg: String, vararg obj: Any?)

        fun e(tag: String?, msg: String, vararg obj: Any?)

        fun printErrStackTrace(tag: String?, tr: Throwable, format: String, vararg obj: Any?)
    }
}
