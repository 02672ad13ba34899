/*
 * Emits true once every LiveData source registered under a tag has produced at least one value
 * since the last completion, and false otherwise. addLiveDataSource creates the sources and wires
 * them in, and callers fetch them with getLiveDataSource to post results into.
 */
package com.renvofen.jlcam.app

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

class MergeLiveData: MediatorLiveData<Boolean>() {
    ///多个请求保证同步的 LiveData 存储Map
    private val requestList = HashMap<String,MutableList<MutableLiveData<Long>>>()

    private val resultList = HashMap<MutableLiveData<Long>,MutableList<Long>>()


    /**
     * Returns null for an unknown tag; an index outside 0 until num throws.
     */
    fun getLiveDataSource(tag:String,index:Int): MutableLiveData<Long>? {
        return requestList[tag]?.get(index)
    }

    fun addLiveDataSource(tag:String,num: Int) {
        if (num>0){
            var i = 0
            do {
                val liveDataSource = MutableLiveData<Long>()
                if (!requestList.containsKey(tag)){
                    requestList[tag] = ArrayList()
                }
                requestList[tag]?.add(liveDataSource)
                if (!resultList.containsKey(liveDataSource)){
                    resultList[liveDataSource] = ArrayList()
                }
                val index = i
                addSource(liveDataSource){ result ->
                    resultList[liveDataSource]?.add(result)
                    // Example with num 2: source 0 emits 5, giving [5] and [], so false. Source 1
                    // then emits 7, both lists are non-empty, so true and all lists are cleared.
                    // Adding the same tag again grows its list past num, so state then stays
                    // false.
                    val state = if (requestList[tag]?.size == num){
                        requestList[tag]?.all {
                            resultList[it]?.isNotEmpty() == true
                        } ?: false
                    }else{
                        false
                    }
                    postValue(state)
                    println("============mergeLiveData  source i=$index  postValue=$result")
                    if (state){
                        requestList[tag]?.forEach {
                            resultList[it]?.clear()
                        }
                        //批量请求完成后，清理缓存、注意。
                    }
                }
                i++
            }while (i<num)
        }
    }

    fun clearMergeLiveData(tag: String){
        // Drops pending results but leaves the sources registered.
        requestList[tag]?.forEach {
            resultList[it]?.clear()
        }
    }


}
