package com.renvofen.jlcam.coroutine

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers

/**
 * A ViewModel with a main-thread scope that is cancelled when the ViewModel is cleared.
 */
open class CoroutineScopeViewMode : ViewModel() {

    val scope = NiceCoroutineScope(Dispatchers.Main)

    override fun onCleared() {
        scope.cancelJob()
        super.onCleared()
    }
}
