/*
 * Gson model of a settings menu with its items, nested sub-items and per-item sub-descriptions.
 * Gson fills the annotated fields from JSON. currentPosition, currentValue, summary and the item
 * ids and values are set afterwards by updateValue or by MenuBuilder. Positions are item indexes
 * stored as strings.
 */
package com.renvofen.jlcam.camera.settings

import com.google.gson.annotations.SerializedName

class Menu {
    @SerializedName("Caption")
    var name: String = ""
    @SerializedName("ui type")
    var uiType: Int = -1
    @SerializedName("Caption Trans Idx")
    val translateId: Int = -1
    val item: List<MenuItem> = listOf()
    @SerializedName("get cmd")
    val cmd: String = ""

    var currentPosition: String = "0"
    /**
     * Falls back to 0 when currentPosition is not a number.
     */
    val currentPositionInt
        get() = currentPosition.toIntOrNull() ?: 0

    var currentValue: String = ""

    var summary: String = ""

    fun updateValue(id: String) {
        this.currentPosition = id
        // A non-numeric id selects item 0, and an index past the end leaves currentValue empty.
        this.currentValue = this.item.getOrNull(this.currentPositionInt)?.name ?: ""
    }

    override fun toString(): String {
        return "name:$name , uiType:$uiType , translateId:$translateId , cmd:$cmd , currentPosition:$currentPosition , item:${item}"
    }

    val subCmd: String
        get() {
            // Throws NoSuchElementException when the menu has no items.
            return this.item.first().subCmd
        }

    class MenuItem {
        // the caption is prefixed with its number when one is set
        @SerializedName("Caption")
        var name: String = ""
            get() {
                // A number of -1 means none was set, so the caption is returned as it is; number 5
                // with caption "min" reads "5 min".
                return if (number == -1) {
                    field
                } else {
                    "$number $field"
                }
            }

        @SerializedName("Caption Trans Idx")
        val translateId: Int = -1

        @SerializedName("Number")
        private var number: Int = -1

        @SerializedName("ui type")
        var uiType: Int = -1

        var id: String = "0"
        var value: String = ""
        var valueId: String = "0"

        val item: List<MenuItem> = listOf()

        @SerializedName("get cmd")
        val subCmd: String = ""

        @SerializedName("data description 2")
        lateinit var subItem1: SubItem

        @SerializedName("data description 3")
        lateinit var subItem2: SubItem

        var targetMenuItem: TargetTimeMenuItem? = null
        override fun toString(): String {
            return "[name:$name , id:$id , translateId:$translateId]"
        }

        fun updateValue(id: Int) {
            this.valueId = id.toString()
            // Stores the index as a string in valueId and the matching sub-item's name in value;
            // an index outside item leaves value empty.
            this.value = this.item.getOrNull(id)?.name ?: ""
        }

        class SubItem {
            @SerializedName("Caption")
            var name: String = ""

            @SerializedName("Caption Trans Idx")
            val translateId: Int = -1

            @SerializedName("get cmd")
            val cmd: String = ""
        }
    }
}
