/*
 * Completes a list of parsed menus with translated captions, current values and display ui types.
 * getMenuList builds the translation and current-value lookups from the two JSON strings and runs
 * menuWrapper on each menu. Each menu is changed in place, and the same list is returned.
 * MenuTypeConverter supplies the ui types: by command for the menu and by raw type for its items.
 */
package com.renvofen.jlcam.camera.settings

import com.renvofen.jlcam.camera.settings.parser.PreferenceCurrentValues
import com.renvofen.jlcam.camera.settings.parser.PreferenceTranslate

class MenuBuilder(
    private val translateJson: String,
    private val currentValueJson: String,
    private val menuList: List<Menu>
) {

    private val typeConverter = MenuTypeConverter()

    private fun hasSummary(menu: Menu): Boolean {
        // The summary is read from the first item's command only when the menu has exactly two
        // items and that item has a non-empty get cmd.
        return if (menu.item.size == 2) {
            menu.item.first().subCmd.isNotEmpty()
        } else {
            false
        }
    }

    private fun menuWrapper(
        m: Menu,
        translate: PreferenceTranslate,
        currentValue: PreferenceCurrentValues
    ) {
        // translate main menu name
        m.name = translate.getTranslateById(m.translateId, m.name)
        // put current value
        m.currentPosition = currentValue.getCurrentValue(m.cmd)
        // parse summary
        m.summary = if (hasSummary(m)) {
            currentValue.getCurrentValue(m.item.first().subCmd)
        } else {
            currentValue.getCurrentValue(m.cmd)
        }

        // The item loop and the currentValue step below branch on this converted type, so it must
        // be set before them.
        m.uiType = typeConverter.convertByCmd(m.cmd)

        m.item.forEachIndexed { i, it ->
            it.id = "${i}"
            // Only items that carry a raw type are converted, and raw types that are not listed
            // become -1.
            if (it.uiType != -1) {
                it.uiType = typeConverter.convertByType(it.uiType)
            }
            // parse item secondary value
            if (m.uiType == 108) {
                it.value = currentValue.getCurrentValue(it.subCmd)
            } else if (m.uiType == 110) {
                it.value = currentValue.getCurrentValue(it.subCmd)
                // For a list-type item, the stored value is treated as the selected sub-item's
                // index and replaced by that sub-item's name; if no sub-item matches, the value is
                // empty.
                if (it.uiType == 100) {
                    it.valueId = it.value
                    it.item.forEachIndexed { subIndex, sub -> sub.id = "$subIndex" }
                    it.value = it.item.firstOrNull { sub -> sub.id == it.valueId }?.name ?: ""
                }
            }
            // translate name; without a translation the caption stays as it is, since the getter
            // already puts the number before it
            val translated = translate.getTranslateById(it.translateId, "")
            if (translated.isNotEmpty()) it.name = translated
        }
        // For types 100 and 108 the position is matched against the item ids assigned in the loop
        // above; other types show the raw position.
        m.currentValue = if (m.uiType == 100 || m.uiType == 108) {
            // name of the selected item
            m.item.firstOrNull{ it.id == m.currentPosition}?.name ?: ""
        } else {
            m.currentPosition
        }
    }

    companion object {
        const val ID_OFF = "1"
        const val ID_ON = "0"
    }

    fun getMenuList(): List<Menu> {
        val translate = PreferenceTranslate(translateJson)
        val values = PreferenceCurrentValues(currentValueJson)
        menuList.forEach {
            menuWrapper(it, translate, values)
        }


        return menuList
    }
}
