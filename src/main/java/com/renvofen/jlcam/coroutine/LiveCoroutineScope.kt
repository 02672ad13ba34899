package com.renvofen.jlcam.coroutine

import androidx.lifecycle.LifecycleOwner
import com.renvofen.jlcam.ex.observeDestroy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A main-thread scope that lives as long as its owner and is cancelled when the owner is destroyed.
 */
open class LiveCoroutineScope(owner: LifecycleOwner) : NiceCoroutineScope(Dispatchers.Main) {

    val scope: CoroutineScope
        get() = this

    init {
        owner.observeDestroy { cancelJob() }
    }

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = (this as CoroutineScope).launch(block = block)

    fun postDelayed(block: () -> Unit, delayTime: Long) {
        launch {
            delay(delayTime)
            block()
        }
    }
}
