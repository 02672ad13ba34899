/*
 * Base fragment that inflates the layout returned by layout() into rootView, then calls the
 * onViewInit hook once the view exists. It also owns a coroutine scope on the main dispatcher with
 * its own Job, cancelled in onDestroy, so coroutines launched in fragmentScope stop with the
 * fragment rather than with its view.
 */
package com.renvofen.jlcam.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

abstract class BaseFragment : Fragment() {


    protected lateinit var rootView: View

    private val job = Job()
    val fragmentScope = CoroutineScope(Dispatchers.Main + job)


    @LayoutRes
    abstract fun layout(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(layout(), container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewInit()
    }

    protected open fun onViewInit() {}

    //隐藏软键盘
    protected fun hideSoftInput() {
        // Exceptions, such as requireContext throwing when the fragment is detached, are printed
        // and swallowed.
        try {
            val imm: InputMethodManager = requireContext().applicationContext.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            imm.hideSoftInputFromWindow(requireActivity().currentFocus?.windowToken, 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        //销毁Fragment时，主动取消当前作用域下所有协程
        fragmentScope.cancel()
        super.onDestroy()
    }
}
