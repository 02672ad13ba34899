/*
 * Picks which of a settings row's switch, value text and list icon are visible for a menu's UI
 * type.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu

fun MenuItemView.setType(type: Int, menu: Menu) {
    // All three are hidden first so a reused row keeps nothing from its earlier type, and any type
    // not listed below leaves only the title showing.
    findViewById<Switch>(R.id.switchView).visibility = View.GONE
    findViewById<TextView>(R.id.currentValueView).visibility = View.GONE
    findViewById<ImageView>(R.id.listIconView).visibility = View.GONE
    when (type) {
        102 -> {
            findViewById<Switch>(R.id.switchView).visibility = View.VISIBLE
        }
        100 -> {
            findViewById<TextView>(R.id.currentValueView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.listIconView).visibility = View.VISIBLE
        }
        108 -> {
            findViewById<TextView>(R.id.currentValueView).visibility = View.VISIBLE
        }
        106 -> {
            findViewById<Switch>(R.id.switchView).visibility = View.VISIBLE
        }
        103 -> {
            findViewById<TextView>(R.id.currentValueView).visibility = View.VISIBLE
        }
        104 -> {
            // For type 104 the switch appears only when currentPositionInt is 1. Otherwise the
            // value text shows in its place and carries the summary, which overwrites the current
            // value that the data setter wrote.
            findViewById<Switch>(R.id.switchView).visibility =
                if (menu.currentPositionInt == 1) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.currentValueView).visibility =
                if (findViewById<Switch>(R.id.switchView).visibility == View.VISIBLE) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.currentValueView).text = menu.summary
        }
    }
}
