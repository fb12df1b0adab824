/*
 * Fragment counterpart of BaseActivity's toast and loading helpers, with the loading dialog hosted
 * by the child fragment manager so it belongs to this fragment.
 */
package com.pelmenix.mvvm

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.pelmenix.widget.dailog.LoadingDialogFragment

abstract class BaseFragment: Fragment() {

    private var mWaitingDialog: LoadingDialogFragment? = null
    private var mToast: Toast? = null

    fun toast(resId: Int) {
        toast(resources.getString(resId))
    }

    fun toast(content: String) {
        if (mToast == null) {
            // Uses the application context so the cached Toast does not hold this fragment's
            // activity; requireContext throws if the fragment is detached.
            mToast = Toast.makeText(requireContext().applicationContext, content, Toast.LENGTH_SHORT).apply { show() }
        } else {
            mToast?.apply {
                setText(content)
                show()
            }
        }
    }

    fun newToast(content: String) {
        Toast.makeText(requireContext().applicationContext, content, Toast.LENGTH_SHORT).show()
    }

    fun showLoading() {
        if (mWaitingDialog == null) {
            mWaitingDialog = LoadingDialogFragment()
        }
        mWaitingDialog?.run {
            if (dialog == null || !dialog!!.isShowing) {
                showNow(childFragmentManager, "dialog")
            }
        }

    }

    fun hideLoading() {
        // Dismisses whenever a dialog instance exists, without checking whether it is showing.
        mWaitingDialog?.run { dismiss() }
    }

    override fun onStop() {
        super.onStop()
        mToast?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        mToast = null
    }
}
