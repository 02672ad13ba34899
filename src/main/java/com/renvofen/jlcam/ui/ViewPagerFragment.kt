/*
 * Defers view setup in pager pages until the page is both created and visible. It then runs
 * onViewInit once, followed by onLoadData unless a visible-hint callback already reported loading.
 */
package com.renvofen.jlcam.ui

import android.os.Bundle
import android.view.View

abstract class ViewPagerFragment : BaseFragment() {

    protected open var firstInit: Boolean = true

    protected open var isVisibleToUser: Boolean = false
    private var isLoadData: Boolean = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        callViewInit()

        // Runs after callViewInit, so on the first visible hint onLoadData fires before
        // onVisibleInitData.
        if (isVisibleToUser) {
            isLoadData = onVisibleInitData()
        }
    }

    /**
     * Skips super, so onViewInit runs only through callViewInit.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callViewInit()
    }

    private fun callViewInit() {
        if (view != null) {
            if (!firstInit) {
                return
            }

            if (!isVisibleToUser) {
                return
            }

            firstInit = false
            onViewInit()
            if (!isLoadData) onLoadData()
        }
    }

    open fun onLoadData() {}
    open fun onVisibleInitData(): Boolean {
        return true
    }
}
