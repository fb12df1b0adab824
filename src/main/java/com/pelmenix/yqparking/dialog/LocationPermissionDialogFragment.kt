/*
 * Supplies the PermissionX rationale dialog for location permissions in two wordings chosen by the
 * IS_SETTING flag: an explanation before requesting, or a denial notice whose positive label
 * points to settings. newInstance stores the denied list and the flag. The RationaleDialogFragment
 * overrides hand the library the two button views and the permissions to request, and the library
 * attaches its own click handling to those views.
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
import com.pelmenix.core.utils.dp2px
import com.pelmenix.yqparking.R
import com.permissionx.guolindev.dialog.RationaleDialogFragment

class LocationPermissionDialogFragment : RationaleDialogFragment() {

    companion object {
        private const val IS_SETTING = "is_setting"
        private const val DENIED_LIST = "denied_list"

        fun newInstance(permission: ArrayList<String>, isSetting: Boolean) =
            LocationPermissionDialogFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(DENIED_LIST, permission)
                    putBoolean(IS_SETTING, isSetting)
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
            setLayout(dp2px(312), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Same window setup as the other permission dialog: not cancellable and the back key is
        // consumed, so the user must answer through one of the two buttons.
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setOnKeyListener { _, keyCode, _ ->
            return@setOnKeyListener keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    /**
     * Uses requireView, so this only works after onCreateView has returned the inflated layout;
     * asking earlier throws.
     */
    override fun getPositiveButton(): View {
        return requireView().findViewById<TextView>(R.id.dialog_right_btn).apply {
            // Example: isSetting true gives the settings label, false the enable label; the same
            // flag also picks the title and message in onViewCreated.
            text = if (requireArguments().getBoolean(IS_SETTING)) "去设置" else "开启"
        }
    }

    override fun getNegativeButton(): View {
        return requireView().findViewById<TextView>(R.id.dialog_left_btn).apply {
            text = "拒绝"
        }
    }

    override fun getPermissionsToRequest(): List<String> {
        // Returns a copy of the stored list, so changing the result leaves the saved arguments
        // untouched; a fragment built without newInstance throws here.
        return requireArguments().getStringArrayList(DENIED_LIST)!!.toMutableList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialogContainer = view.findViewById<FrameLayout>(R.id.dialog_container)
        val tvTitle = view.findViewById<TextView>(R.id.dialog_title)
        tvTitle.text = if (requireArguments().getBoolean(IS_SETTING)) "权限拒绝" else "位置权限使用说明"
        val contentView = TextView(requireContext()).apply {
            setTextColor(resources.getColor(R.color.cci_dialog_content_color))
            text = if (requireArguments().getBoolean(IS_SETTING))
                "应用需要开启定位权限，被拒绝后将无法正常使用，是否开启？"
            else
                "根据您的定位信息，为您推荐周边停车场，道路泊位和实时公交等周边服务。"
        }
        dialogContainer.addView(contentView)
    }
}
