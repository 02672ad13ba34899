/*
 * Holds the album's check-mode and select-all state and loads image or video lists. Listeners
 * added through addObserver get an Event each time check mode, select-all, share or delete is
 * triggered, and each listener stays registered until its lifecycle owner is destroyed. Loading
 * builds a MediaRepository inside the coroutine scope and maps each media item to an AlbumItem.
 * The result goes either into a new LiveData or into the shared mediaData.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Context
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.coroutine.CoroutineScopeViewMode
import kotlinx.coroutines.launch
import unnamed.MLog

class AlbumViewModel : CoroutineScopeViewMode() {

    /**
     * Only onCheckEvent changes this; outside code can read it but not set it.
     */
    var isCheck = false
        private set
    /**
     * Toggled by onSelectAll and forced back to false whenever check mode is turned off.
     */
    private var selectAll = false

    private val actionEvents: MutableList<ActionEvent> = mutableListOf()

    val mediaData: MutableLiveData<List<AlbumItemView.AlbumItem>> = MutableLiveData()

    // The listener is dropped again once the owner is destroyed.
    fun addObserver(lifecycleOwner: LifecycleOwner, event: ActionEvent) {
        actionEvents.add(event)
        // This is always ON_DESTROY, so the listener is removed only when the owner is destroyed.
        val observeEvent: Lifecycle.Event? = Lifecycle.Event.ON_DESTROY
        val observer = object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, lifecycleEvent: Lifecycle.Event) {
                // The observer unregisters itself first, so it receives no further lifecycle
                // events after the destroy.
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) source.lifecycle.removeObserver(this)
                if (observeEvent == null || lifecycleEvent == observeEvent) {
                    actionEvents.remove(event)
                    MLog.d("移除事件监听：$event")
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
    }

    private fun notifyEvent(event: Event) {
        // Listeners are called synchronously, in registration order, on the thread that triggered
        // the event.
        actionEvents.forEach {
            it.onActionEvent(event)
        }
    }

    /**
     * Leaving check mode also clears select-all. For example, after onSelectAll sends
     * SelectAll(true), onCheckEvent(false) resets the flag, so the next onSelectAll sends
     * SelectAll(true) again.
     */
    fun onCheckEvent(isCheck: Boolean) {
        this.isCheck = isCheck
        if (!isCheck) {
            selectAll = false
        }
        notifyEvent(Event.Check(isCheck))
    }

    fun onSelectAll() {
        // Each call flips the flag and sends the new value, so calls alternate true, false, true.
        selectAll = !selectAll
        notifyEvent(Event.SelectAll(selectAll))
    }

    fun onShareEvent() {
        notifyEvent(Event.Share)
    }

    fun onDeleteEvent() {
        notifyEvent(Event.Delete)
    }

    /**
     * Returns a new LiveData at once, which stays empty until the coroutine assigns it. Type 1
     * loads images and any other value loads videos. Assigning value calls setValue, which
     * LiveData requires on the main thread.
     */
    fun getMedia(context: Context, type: Int): LiveData<List<AlbumItemView.AlbumItem>> {
        val liveData = MutableLiveData<List<AlbumItemView.AlbumItem>>()
        scope.launch {
            val repository = MediaRepository(context, MediaStorage.getPath())
            liveData.value = if (type == 1) {
                repository.getImage { mediaItem ->
                    AlbumItemView.AlbumItem(
                        mediaItem.path,
                        mediaItem.isVideo,
                        mediaItem.path,
                        mediaItem.date,
                        mediaItem.uri
                    )
                }
            } else {
                repository.getVideo { mediaItem ->
                    AlbumItemView.AlbumItem(
                        mediaItem.path,
                        mediaItem.isVideo,
                        mediaItem.path,
                        mediaItem.date,
                        mediaItem.uri
                    )
                }
            }
        }
        return liveData
    }

    /**
     * Unlike getMedia, this writes into the shared mediaData, so overlapping calls leave whichever
     * result finishes last.
     */
    fun getMediaData(context: Context, type: Int) {
        scope.launch {
            val repository = MediaRepository(context, MediaStorage.getPath())
            mediaData.value = if (type == 1) {
                repository.getImage { mediaItem ->
                    AlbumItemView.AlbumItem(
                        mediaItem.path,
                        mediaItem.isVideo,
                        mediaItem.path,
                        mediaItem.date,
                        mediaItem.uri
                    )
                }
            } else {
                repository.getVideo { mediaItem ->
                    AlbumItemView.AlbumItem(
                        mediaItem.path,
                        mediaItem.isVideo,
                        mediaItem.path,
                        mediaItem.date,
                        mediaItem.uri
                    )
                }
            }
        }
    }


    /**
     * Check and SelectAll carry the state after the change.
     */
    sealed class Event {
        object Share : Event()
        object Delete : Event()
        data class Check(val isCheck: Boolean) : Event()
        data class SelectAll(val select: Boolean) : Event()
    }

    interface ActionEvent {
        fun onActionEvent(event: Event)
    }

}
