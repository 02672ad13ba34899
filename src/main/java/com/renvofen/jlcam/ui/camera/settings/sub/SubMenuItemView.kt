/*
 * Builds one list row by inflating item_sub_menu_item into itself. Assigning data fills the title
 * and summary, and the summary is hidden when the item's value is empty. The adapter drives the
 * radio button's checked state and visibility through setCheck and setCheckViewVisible.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu

class SubMenuItemView  @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr)  {
    var data: Menu.MenuItem? = null
        get() = field
        set(value) {
            field = value
            // Assigning null keeps the texts from the previous item.
            if (value != null) {
                findViewById<TextView>(R.id.titleView).text = value.name
                findViewById<TextView>(R.id.summaryView).text = value.value
                findViewById<TextView>(R.id.summaryView).visibility = if (value.value.isNotEmpty()) View.VISIBLE else View.GONE
            }

        }

    init {
        // Attaching to this FrameLayout lets the findViewById calls in this class find the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.item_sub_menu_item, this,true)
    }

    fun setClickEvent(event: OnClickListener) {
        setOnClickListener(event)
    }

    fun setCheck(check:Boolean) {
        findViewById<RadioButton>(R.id.checkView).isChecked = check
    }

    fun setCheckViewVisible(visible:Boolean) {
        findViewById<RadioButton>(R.id.checkView).apply {
            visibility = if(visible) View.VISIBLE else View.GONE
        }
    }

}
