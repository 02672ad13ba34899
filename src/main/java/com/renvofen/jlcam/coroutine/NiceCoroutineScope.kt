/*
 * Coroutine scope on a given dispatcher with a supervisor job, so one child's failure does not
 * cancel its siblings; uncaught exceptions are printed and passed to the overridable onError.
 */
package com.renvofen.jlcam.coroutine

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

open class NiceCoroutineScope(private val dispatcher: CoroutineDispatcher) : CoroutineScope {

    private val job: Job = SupervisorJob()
    private val errorHandler = CoroutineExceptionHandler { _, exception ->
        println("WifiCamera > errorHandler:$exception")
        onError(exception)
    }
    override val coroutineContext: CoroutineContext
        get() = dispatcher + job + errorHandler

    /**
     * 取消协程
     * */
    fun cancelJob() {
        // Cancels every child, and coroutines launched afterwards start already cancelled.
        job.cancel()
    }

    protected open fun onError(throwable: Throwable) {}

}
