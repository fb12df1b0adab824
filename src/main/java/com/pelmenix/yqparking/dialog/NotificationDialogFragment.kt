/*
 * Asks the user to enable notifications in a non-dismissable alert titled with the app name. The
 * later button stores true under key_notification_sure in the yqpark preferences. The enable
 * button sends the user to settings through NotificationUtil.goSetting. Both buttons then close
 * the dialog.
 */
package com.pelmenix.yqparking.dialog

import android.content.Context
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
import com.pelmenix.core.utils.NotificationUtil
import com.pelmenix.core.utils.dp2px
import com.pelmenix.yqparking.R

/**
 * Description： 权限
 *
 */
class NotificationDialogFragment : DialogFragment() {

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
                // This uses the same 312 dp wide, content-high, transparent window as the other
                // alerts built on cci_dialog_alert.
                it.setLayout(dp2px(312), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        // Making the Dialog itself non-cancelable stops back presses and outside touches from
        // closing it, so only the two buttons end it.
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
        titleTv.text = "\"${DeviceInfo.getAppName()}\"想给你发送通知"

        val contentTv = TextView(requireContext())
        contentTv.setTextColor(resources.getColor(R.color.cci_dialog_content_color))
        contentTv.text = "\"通知\"可能包括提醒、声音和图标标记。这些可在\"设置\"中配置"
        container.addView(contentTv)

        val leftTv = view.findViewById<TextView>(R.id.dialog_left_btn)
        leftTv.text = "以后再说"
        leftTv.setOnClickListener {
            // Only this button writes the flag; the enable button leaves it untouched. apply saves
            // the value asynchronously, without blocking the click.
            requireContext().getSharedPreferences("yqpark", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("key_notification_sure", true)
                .apply()
            dismiss()
        }

        val rightTv = view.findViewById<TextView>(R.id.dialog_right_btn)
        rightTv.text = "立即开启"
        rightTv.setOnClickListener {
            NotificationUtil.goSetting()
            dismiss()
        }

    }
}
