/*
 * Shows a fixed-size red-packet notice whose texts come from a JSON template inside a Notice.
 * newInstance parcels the Notice into the arguments. onViewCreated decodes its templateJson into a
 * string map and copies five entries into TextViews. Cancelling and the back key are disabled, so
 * the confirm view is the only way to close it.
 */
package com.pelmenix.yqparking.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.pelmenix.core.utils.dp2px
import com.pelmenix.yqparking.R
import com.pelmenix.yqparking.data.bean.Notice
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class RedPacketDialogFragment : DialogFragment() {

    companion object {

        /**
         * onViewCreated reads the notice with the literal "extra_notice", which must stay equal to
         * this constant.
         */
        private const val EXTRA_NOTICE = "extra_notice"

        fun newInstance(notice: Notice): RedPacketDialogFragment {
            return RedPacketDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_NOTICE, notice)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.cci_dialog_red_packet, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Unlike the alert dialogs, both sides are fixed: 320dp by 295dp.
            setLayout(
                dp2px(320),
                dp2px(295)
            )
        }
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setOnKeyListener(this::onKeyListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing notice, or a null or empty templateJson, gives an empty map, so every field
        // below gets null and shows as blank text.
        val notice: Notice? = arguments?.getParcelable("extra_notice")
        val json = notice?.templateJson
        val map: HashMap<String, String> = if (!json.isNullOrEmpty()) {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a HashMap of
            // String to String. Malformed JSON throws here from onViewCreated.
            Gson().fromJson(json, object : TypeToken<HashMap<String, String>>() {}.type)
        } else {
            HashMap()
        }
        // A key absent from the template yields null, which TextView shows as empty text.
        view.findViewById<TextView>(R.id.tv_title).text = map["title"]
        view.findViewById<TextView>(R.id.tv_coupon).text = map["coupon"]
        view.findViewById<TextView>(R.id.tv_unit).text = map["unit"]
        view.findViewById<TextView>(R.id.tv_feature).text = map["feature"]
        view.findViewById<TextView>(R.id.tv_site).text = map["site"]
        view.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            dismiss()
        }
    }

    // Consumes the back key so the dialog cannot be dismissed with it
    private fun onKeyListener(dialog: DialogInterface, keyCode: Int, event: KeyEvent) = (keyCode == KeyEvent.KEYCODE_BACK)
}
