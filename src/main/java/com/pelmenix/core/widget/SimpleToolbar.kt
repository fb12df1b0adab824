/*
 * Compound toolbar that inflates core_include_toolbar into itself and exposes setters for the
 * title, the left and right click targets, and the icons. Click listeners go on the containers
 * rather than the icons, so the whole container area is tappable. Only setLeftIcon forces its icon
 * visible; setRightIcon leaves the right icon's visibility as the layout defines it.
 */
package com.pelmenix.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.pelmenix.core.R

class SimpleToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * With this as the root, the layout is attached as children and the FrameLayout itself is
     * returned. Property initializers run in declaration order, so view must stay above the
     * findViewById lookups.
     */
    private val view: View = View.inflate(context, R.layout.core_include_toolbar, this)
    private val titleView: TextView = view.findViewById(R.id.core_tv_title)
    private val leftContainer: View = view.findViewById(R.id.core_cl_left_container)
    private val rightContainer: View = view.findViewById(R.id.core_cl_right_container)
    private val leftIcon: ImageView = view.findViewById(R.id.core_iv_left)
    private val rightIcon: ImageView = view.findViewById(R.id.core_iv_right)

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setLeftContainer(onClick: OnClickListener) {
        leftContainer.setOnClickListener(onClick)
    }

    fun setRightContainer(onClick: OnClickListener) {
        rightContainer.setOnClickListener(onClick)
    }

    fun setLeftIconVisible(visible: Boolean) {
        // GONE also removes the icon from layout, instead of only hiding it.
        leftIcon.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setLeftIcon(@DrawableRes drawableResId: Int) {
        leftIcon.visibility = View.VISIBLE
        leftIcon.setImageResource(drawableResId)
    }

    fun setRightIcon(@DrawableRes drawableResId: Int) {
        rightIcon.setImageResource(drawableResId)
    }

}
