/*
 * Backs a RecyclerView of DeviceBean rows, each showing a name, a Bluetooth MAC address and a
 * connection state. The adapter edits the caller's list in place, and every method that changes it
 * calls notifyDataSetChanged, so all rows rebind. Taps on a row's connect area and delete icon go
 * to the listener set through setOnItemClick. Connection state is updated and read by Bluetooth
 * MAC address. Removing a row also deletes the matching device from the list Hawk stores under
 * "deviceList".
 */
package com.renvofen.jlcam.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.orhanobut.hawk.Hawk
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ex.WifiTools
import com.renvofen.jlcam.ex.unFastClick
import com.renvofen.jlcam.ui.widget.ProgressBarView

class DeviceListAdapter(var list: MutableList<DeviceBean>) :
    RecyclerView.Adapter<DeviceListAdapter.MyViewHolder>() {

    /**
     * While this is null, taps on the connect and delete views do nothing.
     */
    var onClick: OnItemClickListener? = null

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    interface OnItemClickListener {
        /**
         * pos is the adapter position captured when the row was last bound.
         */
        fun onItemClick(v: View?, pos: Int)
        fun onDelete(v: View?, pos: Int)
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.item_view_device,
            parent, false
        )
        // Gives the whole row an empty click handler, so only the connect and delete views act on
        // taps.
        itemView.setOnClickListener { }
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = list[position].name
        holder.itemView.findViewById<TextView>(R.id.tv_address).text = list[position].bleMacAddress

        val connectStatus = list[position].connectStatus
        // Each status sets all three views, since the row may have shown another status before.
        when (connectStatus) {
            DeviceBean.ConnectStatus.Connecting -> {
                holder.itemView.findViewById<ImageView>(R.id.viewStatusDisconnect).visibility = View.GONE
                holder.itemView.findViewById<ProgressBarView>(R.id.viewConnectLoading).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.viewConnectStatus)
                    .setText(R.string.text_connecting)
            }
            DeviceBean.ConnectStatus.Disconnected -> {
                holder.itemView.findViewById<ImageView>(R.id.viewStatusDisconnect).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<ProgressBarView>(R.id.viewConnectLoading).visibility =
                    View.GONE
                holder.itemView.findViewById<TextView>(R.id.viewConnectStatus)
                    .setText(R.string.text_disconnect)
            }
            DeviceBean.ConnectStatus.Connected -> {
                holder.itemView.findViewById<ImageView>(R.id.viewStatusDisconnect).visibility = View.GONE
                holder.itemView.findViewById<ProgressBarView>(R.id.viewConnectLoading).visibility =
                    View.GONE
                holder.itemView.findViewById<TextView>(R.id.viewConnectStatus)
                    .setText(R.string.text_connected)
            }
        }

        holder.itemView.findViewById<LinearLayout>(R.id.viewConnect).setOnClickListener { view ->
            view.unFastClick {
                // The position comes from this bind. Each mutating method here calls
                // notifyDataSetChanged, which rebinds the rows and refreshes the captured value.
                onClick?.onItemClick(holder.itemView, position)
            }
        }
        holder.itemView.findViewById<ImageView>(R.id.viewDelete).setOnClickListener { view ->
            view.unFastClick {
                onClick?.onDelete(holder.itemView, position)
            }
        }

    }

    @SuppressLint("NotifyDataSetChanged")
    fun add(bean: DeviceBean) {
        Log.d("112121->adapter", bean.name + "\n" + bean.address)
        this.list.add(bean)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addAll(itemList: List<DeviceBean>) {
        // Replaces the contents rather than appending, so an empty itemList clears the adapter.
        this.list.clear()
        this.list.addAll(itemList)
        notifyDataSetChanged()
    }

    // Removes the item and also drops the matching device from the saved list
    @SuppressLint("NotifyDataSetChanged")
    fun remove(index: Int) {
        // An out-of-range index throws on the read below, before anything is removed. The catch
        // then prints it, leaving both the list and the stored copy unchanged.
        try {
            val bleMacAddress = this.list[index].bleMacAddress
            this.list.removeAt(index)
            notifyDataSetChanged()
            // The stored list is matched by bleMacAddress, not by position, because its order can
            // differ from the adapter's. At most one entry is removed, and it is written back only
            // when a match was found.
            val noticeList: MutableList<DeviceBean> = Hawk.get("deviceList", arrayListOf())
            var saveIndex: Int = -1
            for (noticeBean in noticeList) {
                if (noticeBean.bleMacAddress == bleMacAddress) {
                    saveIndex = noticeList.indexOf(noticeBean)
                }
            }
            if (saveIndex != -1) {
                noticeList.removeAt(saveIndex)
                Hawk.put("deviceList", noticeList)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With no match, this returns a fresh default DeviceBean that is not in the list, so changes
     * to it never reach the adapter.
     */
    fun getItemByBleAddress(bleAddress: String): DeviceBean {
        val itemList = this.list.filter { it.bleMacAddress == bleAddress }
        return if (itemList.isNotEmpty()) {
            itemList.first()
        } else {
            DeviceBean()
        }
    }

    fun getIndex(index: Int): DeviceBean {
        // Throws IndexOutOfBoundsException when index is outside 0 until list.size.
        return list[index]
    }

    fun hasBlueDevice(address: String?): Boolean {
        var has = -1
        for (bean in list) {
            // Compares the address field, not bleMacAddress. With Kotlin ==, a null argument
            // matches only items whose address is also null.
            if (bean.address == address) {
                has = 1
            }
        }
        return has == 1
    }


    @SuppressLint("NotifyDataSetChanged")
    fun refreshStatus(
        requireContext: Context,
        bleAddress: String,
        status: DeviceBean.ConnectStatus,
    ) {
        val wifiRouteAddress = WifiTools.getInstance().getWifiRouteAddress()
        val wifiMacAddress = WifiTools.getInstance().getWifiMacAddress()
        val wifiName = WifiTools.getInstance().getWifiName()
        println("123-> refreshStatus wifiRouteAddress=${wifiRouteAddress}  wifiName=${wifiName}")
        if (list.isNotEmpty()) {
            list.forEach {
                // Recomputed for every item, so items that fail any of the four checks are reset
                // to false. An item stays connected only if its address equals the router address,
                // its wifiMacAddress and name match the current Wi-Fi, and its BLE MAC is the
                // given one.
                it.isConnected = (it.address == wifiRouteAddress &&
                        wifiMacAddress == it.wifiMacAddress &&
                        it.name == wifiName &&
                        bleAddress == it.bleMacAddress)
                // Only items with this BLE MAC take the new status; all others keep theirs.
                if (bleAddress == it.bleMacAddress) {
                    it.connectStatus = status
                }
            }
        }
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshStatus(status: DeviceBean.ConnectStatus) {

        if (list.isNotEmpty()) {
            // Applies the same status to every item, whatever its address.
            list.forEach {
                it.connectStatus = status
            }
        }
        notifyDataSetChanged()
    }

    fun hasOtherDeviceConnecting(bleAddress: String): Boolean {
        var connecting = false
        if (list.isNotEmpty()) {
            list.forEach {
                // The device being asked about is skipped, so only another entry that is
                // Connecting makes this true.
                if (it.bleMacAddress != bleAddress) {
                    if (it.connectStatus == DeviceBean.ConnectStatus.Connecting) {
                        connecting = true
                    }
                }
            }
        }
        return connecting
    }

    fun getConnectStatus(bleAddress: String): DeviceBean.ConnectStatus {
        var connectStatus: DeviceBean.ConnectStatus =
            DeviceBean.ConnectStatus.Disconnected
        // An empty list or no matching MAC yields Disconnected. With duplicate MACs the last match
        // wins: entries X=Connected then X=Connecting return Connecting.
        if (list.isNotEmpty()) {
            list.forEach {
                if (bleAddress == it.bleMacAddress) {
                    connectStatus = it.connectStatus
                }
            }
        }
        return connectStatus
    }

}
