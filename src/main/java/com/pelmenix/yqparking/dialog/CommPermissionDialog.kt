/*
 * Shows a dialog that cannot be cancelled, telling the user that required permissions were denied.
 * The user can either close the host activity or request the same permissions again. newInstance
 * stores the permission names and request code in the arguments, onViewCreated fills the shared
 * alert layout and wires the buttons, and onStart sizes the window.
 */
package com.pelmenix.yqparking.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.pelmenix.core.utils.dp2px
import com.pelmenix.yqparking.R

class CommPermissionDialog : DialogFragment() {

    companion object {
        private const val KEY_DENIED_PERMISSION = "key_denied_permission"
        private const val KEY_PERMISSION_REQUEST_CODE = "key_permission_req_code"

        /**
         * The array and code are only stored in arguments here and are read back when the user
         * taps, so a fragment created without this factory throws at that point.
         */
        fun newInstance(deniedPermission: Array<String>, permissionRequestCode: Int) =
            CommPermissionDialog().apply {
                arguments = Bundle().apply {
                    putStringArray(KEY_DENIED_PERMISSION, deniedPermission)
                    putInt(KEY_PERMISSION_REQUEST_CODE, permissionRequestCode)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.cci_dialog_alert, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is a fixed 312 dp converted to pixels and height follows the content; the
            // window exists by onStart, so sizing works here.
            setLayout(dp2px(312), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        // Returning true for the back key consumes it, so with the two calls above the dialog
        // closes only through its buttons; other keys pass through.
        dialog?.setOnKeyListener { _, keyCode, _ ->
            return@setOnKeyListener keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialogContainer = view.findViewById<FrameLayout>(R.id.dialog_container)
        val tvTitle = view.findViewById<TextView>(R.id.dialog_title)
        tvTitle.text = "权限拒绝"

        val contentView = TextView(requireContext()).apply {
            setTextColor(resources.getColor(R.color.cci_dialog_content_color))
            text = "必须的权限没有得到授权，功能将无法使用 请重新授权!"
        }
        dialogContainer.addView(contentView)

        val tvLeftBtn = view.findViewById<TextView>(R.id.dialog_left_btn)
        tvLeftBtn.text = "退出"
        // Dismisses first, then finishes the host activity, leaving the screen that needed the
        // permissions.
        tvLeftBtn.setOnClickListener {
            dismiss()
            this.requireActivity().finish()
        }
        val tvRightBtn = view.findViewById<TextView>(R.id.dialog_right_btn)
        tvRightBtn.text = "同意"
        tvRightBtn.setOnClickListener {
            // The system delivers the outcome to the host activity's onRequestPermissionsResult
            // under the stored request code.
            ActivityCompat.requestPermissions(
                requireActivity(),
                requireArguments().getStringArray(KEY_DENIED_PERMISSION)!!,
                requireArguments().getInt(KEY_PERMISSION_REQUEST_CODE)
            )
            dismiss()
        }
    }
}
