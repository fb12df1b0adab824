/*
 * Tracks live activities in a stack, ordered by their most recent create, start or resume, using
 * lifecycle callbacks registered on the application. init must run before any other member is
 * used, because the others go through the lateinit callback object. The public methods finish
 * every tracked activity, all but the top one, or only the top one, and can read the top activity.
 */
package com.pelmenix.yqparking

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.util.Stack

object ActivityCollector {

    private var isInit = false
    private lateinit var lifecycle: ActivityLifecycle

    private class ActivityLifecycle : Application.ActivityLifecycleCallbacks {
        private val stack = Stack<Activity>()

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            pushActivity(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            pushActivity(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            pushActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (stack.contains(activity)) {
                stack.remove(activity)
            }
        }

        /**
         * An activity that is already tracked but not on top is moved to the top; for example, if
         * A resumes while the stack is [A, B], the stack becomes [B, A].
         */
        private fun pushActivity(activity: Activity) {
            if (!stack.contains(activity)) {
                stack.push(activity)
            } else if (stack.peek() != activity) {
                // remove and push
                stack.remove(activity)
                stack.push(activity)
            }
        }

        fun clearActivities() {
            for (activity in stack) {
                if (activity != null && !activity.isFinishing) {
                    activity.finish()
                }
            }
            stack.clear()
        }

        fun clearOtherActivities() {
            if (stack.size > 0) {
                // Popping first keeps the current top out of clearActivities, so after the clear
                // it is the only entry left.
                val cur = stack.pop()
                clearActivities()
                if (cur != null) stack.push(cur)
            }
        }

        /**
         * pop and peek throw EmptyStackException when no activity is tracked.
         */
        fun closeTopActivity() {
            stack.pop().finish()
        }

        fun getTopActivity(): Activity = stack.peek()
    }

    fun init(application: Application) {
        // Repeated init calls are ignored, so the callbacks are registered only once.
        if (!isInit) {
            lifecycle = ActivityLifecycle()
            application.registerActivityLifecycleCallbacks(lifecycle)
            isInit = true
        }
    }

    /**
     * 清除任务栈中的所有界面
     */
    fun clearActivities() {
        lifecycle.clearActivities()
    }

    /**
     * 清除任务栈中除栈顶界面以外的所有界面
     */
    fun clearOtherActivity() {
        lifecycle.clearOtherActivities()
    }

    /**
     * 关闭任务栈栈顶的界面
     */
    fun closeTopActivity() {
        lifecycle.closeTopActivity()
    }

    /**
     * 获取任务栈栈顶的界面
     */
    val topActivity: Activity get() = lifecycle.getTopActivity()

}
