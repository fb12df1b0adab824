/*
 * Presents a bottom sheet with three ways to start in-app navigation between an origin and a
 * destination, and passes the chosen route to MapNavUtil.openInnerGaoDeNav. The coordinates and
 * names travel in the fragment arguments built by newInstance and are read back in onViewCreated.
 * The optional callback lives only in a field. Whether the sheet closes itself after a choice
 * depends on whether that callback was set.
 */
package com.pelmenix.yqparking.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.amap.api.navi.INaviInfoCallback
import com.pelmenix.yqparking.MapNavUtil
import com.pelmenix.yqparking.R

/**
 * Description： 地图导航选择
 *
 */
class MapNavModeDialogFragment : DialogFragment() {

    companion object {
        private const val EXTRA_OLAT = "extra_olat"
        private const val EXTRA_OLNG = "extra_olng"
        private const val EXTRA_ONAME = "extra_oname"
        private const val EXTRA_DLAT = "extra_dlat"
        private const val EXTRA_DLNG = "extra_dlng"
        private const val EXTRA_DNAME = "extra_dname"

        /**
         * Use this factory rather than the constructor, because onViewCreated reads every value
         * with requireArguments, which throws if no arguments bundle was set.
         */
        fun newInstance(
            oLat: Double, oLng: Double, oName: String,
            dLat: Double, dLng: Double, dName: String
        ): MapNavModeDialogFragment {
            return MapNavModeDialogFragment().apply {
                arguments = Bundle().apply {
                    putDouble(EXTRA_OLAT, oLat)
                    putDouble(EXTRA_OLNG, oLng)
                    putString(EXTRA_ONAME, oName)
                    putDouble(EXTRA_DLAT, dLat)
                    putDouble(EXTRA_DLNG, dLng)
                    putString(EXTRA_DNAME, dName)
                }
            }
        }
    }

    /**
     * Held only in memory and never written to the arguments, so it is null again after the system
     * recreates the fragment; set it before a navigation button is tapped.
     */
    private var callback: INaviInfoCallback? = null

    fun setNaviInfoCallback(callback: INaviInfoCallback) {
        this.callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cci_dialog_mapnav_mode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val olat = requireArguments().getDouble(EXTRA_OLAT)
        val olng = requireArguments().getDouble(EXTRA_OLNG)
        val oName = requireArguments().getString(EXTRA_ONAME)
        val dlat = requireArguments().getDouble(EXTRA_DLAT)
        val dlng = requireArguments().getDouble(EXTRA_DLNG)
        val dName = requireArguments().getString(EXTRA_DNAME)

        // The three navigation handlers differ only in the integer mode passed to
        // openInnerGaoDeNav. When no callback is set, a new MapNavUtil.NaviInfoAdapter is passed
        // instead.
        view.findViewById<View>(R.id.tv_mapnav_driver).setOnClickListener {
            MapNavUtil.openInnerGaoDeNav(
                requireActivity(),
                oName ?: "", olat, olng,
                dName ?: "", dlat, dlng,
                0,
                callback ?: MapNavUtil.NaviInfoAdapter()
            )
            // With a callback set, the sheet stays open after navigation starts; without one, it
            // closes itself right away.
            if (callback == null) {
                dismiss()
            }
        }
        view.findViewById<View>(R.id.tv_mapnav_ride).setOnClickListener {
            MapNavUtil.openInnerGaoDeNav(
                requireActivity(),
                oName!!, olat, olng,
                dName!!, dlat, dlng,
                3,
                callback ?: MapNavUtil.NaviInfoAdapter()
            )
            if (callback == null) {
                dismiss()
            }
        }
        view.findViewById<View>(R.id.tv_mapnav_walk).setOnClickListener {
            MapNavUtil.openInnerGaoDeNav(
                requireActivity(),
                oName!!, olat, olng,
                dName!!, dlat, dlng,
                2,
                callback ?: MapNavUtil.NaviInfoAdapter()
            )
            if (callback == null) {
                dismiss()
            }
        }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * This runs in onStart because the dialog window exists by then. Stretching the window to full
     * width, pinning it to the bottom and clearing its background lets the inflated layout show as
     * a bottom sheet.
     */
    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.let {
                val params = it.attributes
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.gravity = Gravity.BOTTOM
                it.attributes = params
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

}
