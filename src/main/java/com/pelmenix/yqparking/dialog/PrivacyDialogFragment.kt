/*
 * Gates the app behind privacy-policy consent. The dialog shows a summary with two tappable policy
 * links that open in-app web pages through ARouter. Agreeing stores a flag in shared preferences,
 * passes consent to the AMap location and navigation SDKs, opens the navigation screen and
 * finishes the host activity. Refusing only finishes the host, so nothing is stored. userAgree
 * reads the same flag the agree button writes, so callers can check it before showing the dialog.
 */
package com.pelmenix.yqparking.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.alibaba.android.arouter.launcher.ARouter
import com.amap.api.location.AMapLocationClient
import com.amap.api.navi.NaviSetting
import com.pelmenix.core.utils.dp2px
import com.pelmenix.yqparking.R
import com.pelmenix.yqparking.ui.FlutterInteractionActivity

class PrivacyDialogFragment : DialogFragment() {

    companion object {

        /**
         * The preferences file name and key are shared by userAgree and the agree button; changing
         * either makes earlier agreements read as the default false.
         */
        private const val KEY_USER_AGREE = "key_user_agree"
        private const val PRIVACY_XML = "yqpark"

        /**
         * A missing value reads as false, so a fresh install counts as not agreed.
         */
        fun userAgree(context: Context): Boolean {
            return context.getSharedPreferences(PRIVACY_XML, Context.MODE_PRIVATE).getBoolean(KEY_USER_AGREE, false)
        }

        /**
         * AMap's location and navigation refuse to start until they are told the user saw and agreed to the
         * privacy policy.
         */
        fun handConsentToMap(context: Context) {
            AMapLocationClient.updatePrivacyShow(context, true, true)
            AMapLocationClient.updatePrivacyAgree(context, true)
            NaviSetting.updatePrivacyShow(context, true, true)
            NaviSetting.updatePrivacyAgree(context, true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.cci_dialog_alert, container, false)
    }

    /**
     * Same window setup as the other dialogs: 312dp wide, wrapped height, transparent background,
     * with cancelling and the back key blocked.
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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val container = view.findViewById<FrameLayout>(R.id.dialog_container)

        val title = view.findViewById<TextView>(R.id.dialog_title)
        title.text = "隐私政策说明"

        // A vertical LinearLayout stacks the policy text above the smaller tips line inside the
        // layout's single container.
        val content = LinearLayout(requireContext())
        content.orientation = LinearLayout.VERTICAL

        val privacyView = TextView(requireContext())
        privacyView.setTextColor(resources.getColor(R.color.cci_dialog_content_color))
        privacyView.text = "感谢您使用乐清行！为帮助您的安全使用产品和服务，在您同意并授权的基础上，我们可能会收集您的身份信息、联系信息、交易信息、位置信息、设备信息等。请您在使用前务必仔细阅读并透彻理解"

        // 隐私政策
        val spannablePrivacy = SpannableString("《乐清行隐私政策》")
        // The clickable span covers the whole bracketed title. SPAN_EXCLUSIVE_EXCLUSIVE keeps the
        // text appended after it from becoming part of the link.
        spannablePrivacy.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                ARouter.getInstance()
                    .build("/biz_web/WebActivity")
                    .withString("WEB_URL", "https://h5.app.example/app-h5-web/#/pages/privacy/privacy")
                    .navigation()
            }
            // super applies the default link paint; overriding the colour afterwards makes the
            // link use the same colour as the ForegroundColorSpan below.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = -0xfb7d01
            }
        }, 0, spannablePrivacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannablePrivacy.setSpan(ForegroundColorSpan(-0xfb7d01), 0, spannablePrivacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The appended text carries its spans, so each link stays tappable and coloured inside the
        // longer sentence.
        privacyView.append(spannablePrivacy)

        privacyView.append("和")


        // 用户协议
        val spannableUserAgreement = SpannableString("《乐清行用户协议》")
        spannableUserAgreement.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                ARouter.getInstance()
                    .build("/biz_web/WebActivity")
                    .withString("WEB_URL", "https://h5.app.example/app-h5-web/#/pages/useragreement/useragreement")
                    .navigation()
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = -0xfb7d01
            }
        }, 0, spannableUserAgreement.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableUserAgreement.setSpan(ForegroundColorSpan(-0xfb7d01), 0, spannableUserAgreement.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyView.append(spannableUserAgreement)

        privacyView.append("。")
        // Without LinkMovementMethod, taps never reach the ClickableSpans and the links render as
        // plain coloured text.
        privacyView.movementMethod = LinkMovementMethod.getInstance()



        val tips = TextView(requireContext())

        // Full width, with a 13dp gap between the policy text and the tips line.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = dp2px(13)

        tips.layoutParams = params
        tips.text = "如果您同意次隐私政策，请点击“同意并使用”按钮开始使用我们的产品和服务"
        // 0xFF999999 is a Long literal (4288256409, above Int.MAX_VALUE 2147483647), so toInt() is
        // needed to pass it as an ARGB int.
        tips.setTextColor(0xFF999999.toInt())
        tips.textSize = 12f

        content.addView(privacyView)
        content.addView(tips)
        container.addView(content)

        val left = view.findViewById<TextView>(R.id.dialog_left_btn)
        left.text = "拒绝"
        // Refusing closes the host without saving anything, so userAgree stays false and the
        // dialog can appear again on the next launch.
        left.setOnClickListener {
            requireActivity().finish()
            dismiss()
        }

        val right = view.findViewById<TextView>(R.id.dialog_right_btn)
        right.text = "同意"
        right.setOnClickListener {
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so userAgree returns true right after this line.
            requireContext().getSharedPreferences(PRIVACY_XML, Context.MODE_PRIVATE).edit().putBoolean(KEY_USER_AGREE, true).apply()
            // Consent is handed to the map SDKs before navigating, so the next screen can start
            // location and navigation.
            handConsentToMap(requireContext())
            FlutterInteractionActivity.toNav(requireActivity())
            dismiss()
            requireActivity().finish()
        }
    }

    // Consumes the back key so the dialog cannot be dismissed with it
    private fun onKeyListener(dialog: DialogInterface, keyCode: Int, event: KeyEvent) = (keyCode == KeyEvent.KEYCODE_BACK)
}
