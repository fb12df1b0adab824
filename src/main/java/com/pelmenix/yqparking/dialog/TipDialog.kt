/*
 * Shows a fixed-width message dialog that only its own button can close. newInstance stores the
 * message in the arguments, and onCreateView inflates the shared alert layout. onViewCreated fills
 * in the title, the message and the single button, and onStart configures the window once the
 * dialog exists.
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
import com.pelmenix.core.utils.dp2px
import com.pelmenix.yqparking.R

/**
 * 提示：一条消息和一个"确定"按钮
 */
class TipDialog : DialogFragment() {

    companion object {
        private const val KEY_MESSAGE = "key_message"

        /**
         * The message travels in the arguments so that it survives the fragment being recreated,
         * since onViewCreated reads it back from there; if the argument is missing, the dialog
         * shows empty text.
         */
        fun newInstance(message: String) = TipDialog().apply {
            arguments = Bundle().apply {
                putString(KEY_MESSAGE, message)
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
            // Sets a width of 312 dp with the height following the content; this is done here
            // because the dialog's window is available only after the dialog is shown.
            setLayout(dp2px(312), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        // Consume the back key so only the button closes the dialog
        dialog?.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val container = view.findViewById<FrameLayout>(R.id.dialog_container)
        val titleTv = view.findViewById<TextView>(R.id.dialog_title)
        titleTv.text = "提示"

        // The message view is built in code and added to the layout's container, so the shared
        // layout itself holds no message text.
        val contentTv = TextView(requireContext())
        contentTv.setTextColor(resources.getColor(R.color.cci_dialog_content_color))
        contentTv.text = arguments?.getString(KEY_MESSAGE)
        container.addView(contentTv)

        // One button only: the shared layout's left button is hidden.
        view.findViewById<TextView>(R.id.dialog_left_btn).visibility = View.GONE

        val rightTv = view.findViewById<TextView>(R.id.dialog_right_btn)
        rightTv.text = "确定"
        rightTv.setOnClickListener {
            dismiss()
        }
    }
}
