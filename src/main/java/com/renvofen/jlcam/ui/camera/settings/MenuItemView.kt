/*
 * Inflates a settings row into itself and fills it from a Menu. Assigning data sets the title, the
 * current value text and the switch state, then calls setType to pick which widgets show. click
 * hooks the row so a tap passes whichever Menu is assigned at tap time.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu

class MenuItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.item_menu_item, this, true)
    }

    var data: Menu? = null
        set(value) {
            field = value
            if (value != null) {
                findViewById<TextView>(R.id.titleView).text = value.name
                findViewById<TextView>(R.id.currentValueView).text = value.currentValue
                // The switch is checked only when the current position is 0; any other position
                // unchecks it.
                findViewById<Switch>(R.id.switchView).isChecked = value.currentPositionInt == 0
                setType(value.uiType, value)
            }
        }

    fun click(blcok: (Menu) -> Unit) {
        findViewById<LinearLayout>(R.id.itemView).setOnClickListener {
            this.data?.let { menu -> blcok(menu) }
        }
    }

}
