/*
 * Shows BluetoothBean entries in a RecyclerView, filling a name and an address text view for each
 * row. Entries are appended through add, which refreshes the whole list, and hasBlueDevice checks
 * whether an address is already listed. Row clicks go to the listener set through setOnItemClick,
 * which must be set before the first click.
 */
package com.renvofen.jlcam.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R

class BluetoothAdapter(var list: MutableList<BluetoothBean>) : RecyclerView.Adapter<BluetoothAdapter.MyViewHolder>() {


    //去定义一个监听接口
    interface OnItemClickListener {//设置监听
        fun onItemClick(view: View, position: Int) //点击
    }

    var onClick: OnItemClickListener? = null //初始化监听

    //设置监听
    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener //将外部实现的监听赋值给全局变量onClick，后续再点击事件的回调中将调用
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_view_bluetooth, parent, false)
        /**
         * This empty listener is replaced when the row is bound.
         */
        inflate.setOnClickListener { }
        return MyViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = list[position].name
        holder.itemView.findViewById<TextView>(R.id.tv_address).text = list[position].address
        holder.itemView.setOnClickListener {
            // Passes the position from this holder's most recent bind.
            onClick!!.onItemClick(holder.itemView, position) //调用外部的对应实现
        }
    }

    fun add(bean: BluetoothBean) {
        Log.d("112121->adapter", bean.name + "\n" + bean.address)
        list.add(bean)
        notifyDataSetChanged()//更新 RecyclerView 界面
    }

    fun hasBlueDevice(address: String?): Boolean {
        // Scans the whole list; since every stored address is non-null, a null argument never
        // matches.
        var isCheck = false
        list.forEach {
            if (it.address == address)
                isCheck = true
        }
        return isCheck
    }
}
