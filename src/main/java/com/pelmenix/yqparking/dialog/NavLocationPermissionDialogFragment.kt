/*
 * Shows a non-dismissable alert explaining that navigation needs location permission, and offers
 * to open the app's system settings page. The shared alert layout supplies a title, a content
 * container and two buttons, which onViewCreated fills. onStart sizes the window and blocks
 * cancel, outside touches and back, so the two buttons are the way to close it.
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
import androidx.fragment.app.DialogFragment
import com.pelmenix.core.utils.DeviceInfo
import com.pelmenix.core.utils.dp2px
import com.pelmenix.yqparking.R

class NavLocationPermissionDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.cci_dialog_alert, container, false)
    }

    override fun onStart() {
        super.onStart()
        this.dialog?.apply {
            window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The window is a fixed 312 dp wide, converted to pixels, and its height follows
                // the content; the transparent background lets the layout's own shape show
                // through.
                it.setLayout(dp2px(312), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        // Consume the back key so the dialog cannot be dismissed with it
        dialog?.setOnKeyListener { dialog, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val container = view.findViewById<FrameLayout>(R.id.dialog_container)
        val titleTv = view.findViewById<TextView>(R.id.dialog_title)
        titleTv.text = "权限拒绝"

        // The message view is built in code and added to dialog_container, taking its color from
        // cci_dialog_content_color.
        val contentTv = TextView(requireContext())
        contentTv.setTextColor(resources.getColor(R.color.cci_dialog_content_color))
        contentTv.text = "\"导航\"服务需要定位权限，请将定位权限设置为“始终允许”，否则将无法使用该功能，是否同意使用？"
        container.addView(contentTv)

        val leftTv = view.findViewById<TextView>(R.id.dialog_left_btn)
        leftTv.text = "不同意"
        leftTv.setOnClickListener {
            dismissAllowingStateLoss()
        }

        val rightTv = view.findViewById<TextView>(R.id.dialog_right_btn)
        rightTv.text = "去设置"
        // Settings is opened before the dialog is dismissed. dismissAllowingStateLoss does not
        // throw if the activity's state has already been saved, which can happen as the settings
        // screen takes over.
        rightTv.setOnClickListener {
            DeviceInfo.startAppSettings(requireActivity())
            dismissAllowingStateLoss()
        }
    }
}
