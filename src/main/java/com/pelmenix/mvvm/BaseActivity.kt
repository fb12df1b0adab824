/*
 * Activity base giving subclasses a reusable toast, a one-off toast, one loading dialog and
 * keyboard dismissal on outside taps. The toast and dialog fields are created on first use and
 * released in onStop and onDestroy, and each touch-down is checked against the focused EditText
 * before normal dispatch.
 */
package com.pelmenix.mvvm

import android.content.Context
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.pelmenix.widget.dailog.LoadingDialogFragment

/**
 * 基类
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Set to false in a subclass to keep the keyboard open on outside taps.
     */
    open var autoHideSoftInput = true
    private var mWaitingDialog: LoadingDialogFragment? = null
    private var mToast: Toast? = null

    fun toast(resId: Int) {
        toast(resources.getString(resId))
    }

    /**
     * Reuses one Toast so rapid calls replace the text rather than queue several toasts.
     */
    fun toast(content: String) {
        if (mToast == null) {
            mToast = Toast.makeText(applicationContext, content, Toast.LENGTH_SHORT).apply {
                show()
            }
        } else {
            mToast?.apply {
                setText(content)
                show()
            }
        }
    }

    fun newToast(content: String) {
        Toast.makeText(applicationContext, content, Toast.LENGTH_SHORT).show()
    }

    fun showLoading() {
        if (mWaitingDialog == null) {
            mWaitingDialog = LoadingDialogFragment()
        }
        mWaitingDialog?.apply {
            // If the dialog is already visible there is nothing to do, so repeated calls add the
            // fragment once; showNow commits immediately.
            if (dialog != null && dialog!!.isShowing) {
                return
            }
            showNow(
                supportFragmentManager,
                "loading"
            )
        }
    }

    fun hideLoading() {
        mWaitingDialog?.apply {
            if (dialog != null && dialog!!.isShowing) {
                dismiss()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        mToast?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a still-visible dialog, then drops both references so they do not outlive the
        // activity.
        if (mWaitingDialog != null && mWaitingDialog!!.dialog != null && mWaitingDialog!!.dialog!!.isShowing) {
            mWaitingDialog?.dismiss()
        }
        mWaitingDialog = null
        mToast = null
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            // super still runs afterwards, so the touch reaches its target either way.
            if (isShouldHideInput(v, ev) && autoHideSoftInput) {
                hideSoftInput(
                    currentFocus?.windowToken
                )
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun isShouldHideInput(v: View?, ev: MotionEvent): Boolean {
        if (v is EditText) {
            val leftTop = intArrayOf(0, 0)
            v.getLocationInWindow(leftTop)
            val (left, top) = leftTop
            val bottom = top + v.height
            val right = left + v.width
            // Edges count as outside: left 100, top 200, width 300, height 50 give right 400,
            // bottom 250, so a tap at (150, 220) keeps the keyboard and one at (150, 250) hides
            // it.
            return (ev.x <= left || ev.x >= right
                    || ev.y <= top || ev.y >= bottom)
        }
        return false
    }

    private fun hideSoftInput(token: IBinder?) {
        if (token != null) {
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
