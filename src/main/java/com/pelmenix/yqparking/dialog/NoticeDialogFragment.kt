/*
 * Shows a notice as a non-dismissable alert whose title, message, button label and link target all
 * come from the notice's templateJson. The Notice arrives as a Parcelable in the arguments and is
 * parsed into a string map in onViewCreated. The confirm button combines that map with the access
 * token stored by the Flutter side to open an authorize URL in the web screen through ARouter.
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
import com.alibaba.android.arouter.launcher.ARouter
import com.pelmenix.core.utils.dp2px
import com.pelmenix.yqparking.R
import com.pelmenix.yqparking.data.bean.Notice
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Description： 消息通知弹窗
 *
 */
class NoticeDialogFragment : DialogFragment() {

    companion object {
        private const val EXTRA_NOTICE = "extra_notice"
        /**
         * A fragment built without this factory still opens, but it shows an empty title and empty
         * content.
         */
        fun newInstance(notice: Notice): NoticeDialogFragment {
            return NoticeDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_NOTICE, notice)
                }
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
        this.dialog?.apply {
            window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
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
        val notice = arguments?.getParcelable<Notice>(EXTRA_NOTICE)
        val container = view.findViewById<FrameLayout>(R.id.dialog_container)
        // A missing notice or an empty templateJson gives an empty map, so the title and content
        // stay blank and the right button falls back to its default label.
        val map: HashMap<String, String> = if (notice == null
            || notice.templateJson.isNullOrEmpty()
        ) {
            hashMapOf()
        } else {
            // TypeToken carries the generic HashMap<String, String> type, so Gson builds that map
            // type.
            val type = object : TypeToken<HashMap<String, String>>() {}.type
            Gson().fromJson(notice.templateJson, type)
        }

        val titleTv = view.findViewById<TextView>(R.id.dialog_title)
        titleTv.text = map["title"]

        val contentTv = TextView(requireContext())
        contentTv.setTextColor(resources.getColor(R.color.cci_dialog_content_color))
        contentTv.text = map["content"]
        container.addView(contentTv)

        val leftTv = view.findViewById<TextView>(R.id.dialog_left_btn)
        leftTv.text = "取消"
        leftTv.setOnClickListener {
            dismiss()
        }

        val rightTv = view.findViewById<TextView>(R.id.dialog_right_btn)
        rightTv.text = map["gotoName"] ?: "确定"
        rightTv.setOnClickListener {
            // Reads the user record that the Flutter shared_preferences plugin keeps in this file
            // under its flutter. key prefix, stored as a JSON string.
            val userJsonStr: String? = requireActivity().getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            ).getString("flutter.userInfo", null)

            // With no stored user, the token is null; a stored record without an accessToken field
            // makes getString throw a JSONException.
            val accessToken = if (userJsonStr.isNullOrEmpty()) null else JSONObject(userJsonStr)
                .getString("accessToken")
            // The template keys clientId, appUrl and appPageUrl fill the clientId, goto and state
            // parameters, URL-encoded.
            val webUrl = "https://parking-portal.example/park/oauth2/authorize?" +
                    "accessToken=" + accessToken + "&clientId=" + URLEncoder.encode(map["clientId"].toString(), "UTF-8") +
                    "&goto=" + URLEncoder.encode(map["appUrl"].toString(), "UTF-8") +
                    "&state=" + URLEncoder.encode(map["appPageUrl"].toString(), "UTF-8")
            // Encoding keeps each value inside its own parameter: for example, an appPageUrl of
            // /p?x=1 becomes %2Fp%3Fx%3D1. The web screen is opened by its route path, with the
            // URL and a flag that hides its navigation bar.
            ARouter.getInstance()
                .build("/biz_web/WebActivity")
                .withString("WEB_URL", webUrl)
                .withBoolean("WEB_OPEN_NAVIGATION_BAR", false)
                .navigation()
            dismiss()
        }

    }

}
