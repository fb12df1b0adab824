/*
 * Lets the user pick one of the installed navigation apps and hands it a route from an origin to a
 * destination through MapNavUtil. newInstance packs both points' coordinates, names and a mode
 * number into the arguments. onViewCreated reads them once, hides the row of any app whose package
 * is not installed, and binds each row to the matching MapNavUtil call followed by dismiss.
 * onStart stretches the window to full width and pins it to the bottom of the screen.
 */
package com.pelmenix.yqparking.dialog

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.pelmenix.yqparking.MapNavUtil
import com.pelmenix.yqparking.R

/**
 * 用于 选择导航地图应用的 弹窗
 *
 */
class MapNavDialogFragment : DialogFragment() {

    companion object {

        private const val EXTRA_OLAT = "extra_olat"
        private const val EXTRA_OLNG = "extra_olng"
        private const val EXTRA_ONAME = "extra_oname"
        private const val EXTRA_DLAT = "extra_dlat"
        private const val EXTRA_DLNG = "extra_dlng"
        private const val EXTRA_DNAME = "extra_dname"
        private const val EXTRA_MODE = "extra_mode"

        /**
         * Both names are non-null String parameters, so instances built here always carry both
         * names in their arguments.
         */
        fun newInstance(
            oLat: Double, oLng: Double, oName: String,
            dLat: Double, dLng: Double, dName: String, mode: Int
        ): MapNavDialogFragment {
            return MapNavDialogFragment().apply {
                arguments = Bundle().apply {
                    putDouble(EXTRA_OLAT, oLat)
                    putDouble(EXTRA_OLNG, oLng)
                    putString(EXTRA_ONAME, oName)

                    putDouble(EXTRA_DLAT, dLat)
                    putDouble(EXTRA_DLNG, dLng)
                    putString(EXTRA_DNAME, dName)
                    putInt(EXTRA_MODE, mode)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cci_dialog_mapnav, container, false)
    }

    @SuppressLint("QueryPermissionsNeeded")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getDouble returns 0.0 and getInt returns 0 for a missing key, so coordinates and mode
        // are never null; only the names can come back null.
        val oLat = requireArguments().getDouble(EXTRA_OLAT)
        val oLng = requireArguments().getDouble(EXTRA_OLNG)
        val oName = requireArguments().getString(EXTRA_ONAME)
        val dLat = requireArguments().getDouble(EXTRA_DLAT)
        val dLng = requireArguments().getDouble(EXTRA_DLNG)
        val dName = requireArguments().getString(EXTRA_DNAME)
        val mode = requireArguments().getInt(EXTRA_MODE)

        val tvGaoDe = view.findViewById<View>(R.id.tv_mapnav_gaode).apply {
            // GONE rather than INVISIBLE, so a missing app's row takes no space; if no app is
            // installed, all three rows collapse.
            visibility = if (MapNavUtil.isInstalled(requireContext(), "com.autonavi.minimap")) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        tvGaoDe.setOnClickListener {

            // A null origin or destination name becomes an empty string for this app; the mode
            // number is passed through unchanged.
            MapNavUtil.openGaoDeNav(
                requireActivity(),
                oName ?: "",
                oLat, oLng,
                dName ?: "",
                dLat, dLng,
                mode
            )
            // Each launch is followed by dismiss, so the chooser closes once the route has been
            // handed to an app.
            dismiss()
        }

        val tvBaidu = view.findViewById<View>(R.id.tv_mapnav_baidu).apply {
            visibility = if (MapNavUtil.isInstalled(requireContext(), "com.baidu.BaiduMap")) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        tvBaidu.setOnClickListener {

            MapNavUtil.openBaiduNav(
                requireActivity(),
                oName!!,
                oLat, oLng,
                dName!!,
                dLat, dLng,
                mode
            )
            dismiss()
        }

        val tvTencent = view.findViewById<View>(R.id.tv_mapnav_tencent).apply {
            visibility = if (MapNavUtil.isInstalled(requireContext(), "com.tencent.map")) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        tvTencent.setOnClickListener {

            MapNavUtil.openTencentNav(
                requireActivity(),
                oName!!,
                oLat, oLng,
                dName!!,
                dLat, dLng,
                mode
            )
            dismiss()
        }

        val cancel = view.findViewById<View>(R.id.tv_cancel)
        cancel.setOnClickListener {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.run {
            // The attributes are read out, edited and assigned back, because the window applies
            // layout changes when attributes is set.
            val attr = attributes
            attr.width = ViewGroup.LayoutParams.MATCH_PARENT
            attr.gravity = Gravity.BOTTOM
            attributes = attr

            // A transparent window background lets the inflated layout draw its own background
            // across the full width.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

}
