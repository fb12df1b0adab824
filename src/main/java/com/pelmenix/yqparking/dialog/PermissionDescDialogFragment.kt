/*
 * Shows a permission-rationale dialog for the PermissionX flow, either explaining why permissions
 * are needed or, in settings mode, saying they were denied. newInstance packs the denied
 * permissions, the mode flag, a display name and a reason into the arguments. onViewCreated reads
 * them back to fill the title and body. PermissionX calls getPositiveButton, getNegativeButton and
 * getPermissionsToRequest to wire up the buttons and learn what to request. Cancelling and the
 * back key are both disabled, so the user must pick a button.
 */
package com.pelmenix.yqparking.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import com.pelmenix.core.utils.dp2px
import com.pelmenix.yqparking.R
import com.permissionx.guolindev.dialog.RationaleDialogFragment

class PermissionDescDialogFragment : RationaleDialogFragment() {

    companion object {

        /**
         * Argument keys shared by newInstance and every reader below, so a key renamed in one
         * place makes the other read a missing value.
         */
        private const val DENIED_LIST = "denied_list"
        private const val IS_SETTING = "is_setting"
        private const val PERM_NAME = "permission_name"
        private const val PERM_REASON = "permission_reason"

        /**
         * isSetting switches the title, body and positive label to the denial wording. The
         * permission list is what getPermissionsToRequest hands back to PermissionX.
         */
        fun newInstance(permissionName: String, permissionReason: String, permission: ArrayList<String>, isSetting: Boolean): PermissionDescDialogFragment {
            val args = Bundle()
            args.putStringArrayList(DENIED_LIST, permission)
            args.putBoolean(IS_SETTING, isSetting)
            args.putString(PERM_NAME, permissionName)
            args.putString(PERM_REASON, permissionReason)
            val fragment = PermissionDescDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.cci_dialog_alert, container, false)
    }

    /**
     * The window exists only once the dialog starts, so sizing happens here: 312dp wide with
     * wrapped height, on a transparent background so the layout draws its own shape.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(dp2px(312), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setOnKeyListener(this::onKeyListener)
    }

    /**
     * requireView throws if the view is not created yet, so this relies on PermissionX asking for
     * buttons after onViewCreated.
     */
    override fun getPositiveButton(): View {
        val button = requireView().findViewById<TextView>(R.id.dialog_right_btn)
        button.text = if (requireArguments().getBoolean(IS_SETTING)) "去设置" else "开启"
        return button
    }

    override fun getNegativeButton(): View {
        val button = requireView().findViewById<TextView>(R.id.dialog_left_btn)
        button.text = "拒绝"
        return button
    }

    override fun getPermissionsToRequest(): MutableList<String> {
        // The !! throws when the list argument is absent, so instances must come from newInstance.
        return requireArguments().getStringArrayList(DENIED_LIST)!!.toMutableList()
    }

    @SuppressLint("UseCompatLoadingForColorStateLists")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val container = view.findViewById<FrameLayout>(R.id.dialog_container)

        val permName = requireArguments().getString(PERM_NAME)

        val title = view.findViewById<TextView>(R.id.dialog_title)

        // In a Kotlin string template a null permName prints as the text "null".
        title.text = if (requireArguments().getBoolean(IS_SETTING)) {
            "权限拒绝"
        } else {
            "${permName}权限使用说明"
        }

        // The body TextView is built in code and added to the layout's container, because the
        // shared alert layout has no body text of its own.
        val content = TextView(requireContext())
        content.setTextColor(resources.getColor(R.color.cci_dialog_content_color))

        // Settings mode builds its message from permName; otherwise the caller's reason is shown
        // unchanged.
        content.text = if (requireArguments().getBoolean(IS_SETTING)) {
            "应用需要开启${permName}权限，被拒绝后将无法正常使用，是否开启？"
        } else {
            requireArguments().getString(PERM_REASON)
        }

        container.addView(content)
    }

    // Consumes the back key so the dialog cannot be dismissed with it
    private fun onKeyListener(dialog: DialogInterface, keyCode: Int, event: KeyEvent) = (keyCode == KeyEvent.KEYCODE_BACK)
}
