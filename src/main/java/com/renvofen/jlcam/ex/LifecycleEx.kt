/*
 * Adds anonymous lifecycle observers that run a block on one chosen event, or on every event when
 * the event is null. Each observer removes itself when ON_DESTROY arrives, so it fires at most
 * through one destroy.
 */
package com.renvofen.jlcam.ex

import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * 在指定的生命周期触发，销毁时自动移除
 */
inline fun LifecycleOwner.observe(
    observeEvent: Lifecycle.Event?,
    crossinline block: (e:Lifecycle.Event) -> Unit
) {
    lifecycle.addObserver(object : GenericLifecycleObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                // Removal happens before the event check, and the block still receives ON_DESTROY.
                source.lifecycle.removeObserver(this)
            }
            if (observeEvent == null || event == observeEvent)
            block(event)
        }
    })
}
/**
 * 指定的生命周期是Destroy触发 作用一次性
 */
inline fun LifecycleOwner.observeDestroy(
    crossinline block: () -> Unit
) {
    // This is never null, so the block runs only on ON_DESTROY.
    val observeEvent: Lifecycle.Event? = Lifecycle.Event.ON_DESTROY
    lifecycle.addObserver(object : GenericLifecycleObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                source.lifecycle.removeObserver(this)
            }
            if (observeEvent == null || event == observeEvent)
                block()
        }
    })
}
