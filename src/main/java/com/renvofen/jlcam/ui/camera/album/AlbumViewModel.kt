/*
 * Backs a camera album screen. It fetches media listings from a Wi-Fi camera, marks which items
 * already exist in local media storage, downloads or deletes the chosen items, and passes
 * selection and action requests to observers through LiveData. FileDownload callbacks become
 * DownloadEvent values, and computeTime works out a remaining-time string off the main thread,
 * then posts it on Main. getMediaFiles pages downward from per-type page indices, which a
 * Storage-mode size query supplies and which stay cached until a refresh. itemClickEvent tracks
 * how many items are selected, and a long click resets that count.
 */
package com.renvofen.jlcam.ui.camera.album

import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.camera.download.FileDownload
import com.renvofen.jlcam.coroutine.CoroutineScopeViewMode
import com.renvofen.jlcam.ui.home.album.MediaStorage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.MLog

class AlbumViewModel : CoroutineScopeViewMode() {

    /**
     * Each request carries the page it came from; SelectView and SelectAll use -1 because they do
     * not apply to a single page.
     */
    sealed class Action(val pageId: Int) {
        class Download(pageId: Int) : Action(pageId)
        class Share(pageId: Int) : Action(pageId)
        class Delete(pageId: Int, val showConfirmDialog: Boolean) : Action(pageId)

        class SelectView(val open: Boolean) : Action(-1)
        data class SelectAll(val select: Boolean) : Action(-1)
    }

    var selectViewIsOpen: Boolean = false
    private var selectAll = false;

    sealed class DownloadEvent {
        object Start : DownloadEvent()

        /**
         * Posted once when a new task starts reporting, before that task's first Progress.
         */
        class Download(val taskIndex: Int, val taskCount: Int) : DownloadEvent()

        data class Progress(
            val progress: Int,
            val taskIndex: Int,
            val taskCount: Int,
            val readSize: Long,
            val size: Long
        ) : DownloadEvent()

        data class Complete(
            val success: ArrayList<FileDownload.Task>,
            val fail: ArrayList<FileDownload.Task>
        ) : DownloadEvent()

        data class Cancel(val url: String) : DownloadEvent()
        data class DownloadTime(val taskCount: Int, val timeStr: String) : DownloadEvent()
    }

    /**
     * Created on first access without synchronization. Its callbacks assign LiveData.value, so
     * they must arrive on the main thread.
     */
    private val fileDownload: FileDownload by lazy(LazyThreadSafetyMode.NONE) {
        FileDownload(object : FileDownload.Event {
            override fun onTaskProgress(
                url: String,
                progress: Int,
                taskIndex: Int,
                taskCount: Int,
                readSize: Long,
                size: Long
            ) {
                // downloadIndex is -1 before a task's first progress, so that first callback posts
                // Download(taskIndex, taskCount); later callbacks for the same task post only
                // Progress.
                if (downloadIndex != taskIndex) {
                    downloadEvent.value = AlbumViewModel.DownloadEvent.Download(taskIndex, taskCount)
                    downloadIndex = taskIndex
                }
                downloadEvent.value =
                    AlbumViewModel.DownloadEvent.Progress(
                        progress,
                        taskIndex,
                        taskCount,
                        readSize,
                        size
                    )
            }

            override fun onTaskComplete(url: String, save: File) {
                // Reset so the next task's first progress, whatever its index, differs and posts a
                // fresh Download event.
                downloadIndex = -1;
            }

            override fun onTaskCancel(url: String) {
                downloadEvent.value = AlbumViewModel.DownloadEvent.Cancel(url)
            }

            override fun onAllTaskComplete(
                success: ArrayList<FileDownload.Task>,
                fail: ArrayList<FileDownload.Task>
            ) {
                // Only successful saves are scanned, so failed tasks add nothing to the media
                // store.
                val saveMediaFiles =
                    success.map { it.save.absolutePath }.toTypedArray()
                MediaStorage.scan(saveMediaFiles)
                downloadEvent.value = AlbumViewModel.DownloadEvent.Complete(success, fail)
            }

        })
    }

    /**
     * -1 means no task has reported progress since the last completion or since download() was
     * called.
     */
    var downloadIndex = -1
    private var selectCount = 0;

    val actionEvent = MutableLiveData<Action>()
    val selectViewOpenEvent = MutableLiveData<Boolean>()
    val selectCountEvent = MutableLiveData<Int>()
    val downloadEvent = MutableLiveData<DownloadEvent>()
    var fileList = MutableLiveData<ResultX<List<AlbumItem>>>()


    /**
     * The speed is the average since startDownloadTime, and no estimate is posted until more than
     * 4 whole seconds have passed and some bytes have been read. For example, 2,000,000 bytes read
     * after 10 s gives 200,000 B/s; with size 8,000,000 the remaining 6,000,000 bytes take 30 s,
     * shown as "00:30".
     */
    fun computeTime(progress: DownloadEvent.Progress, startDownloadTime: Long) {
        scope.launch(Dispatchers.IO) {
            val time = (System.currentTimeMillis() - startDownloadTime) / 1000
            if (time > 4 &&  progress.readSize > 0) {
                // at least 1 B/s, so fewer bytes than seconds divide nothing by zero
                val speed = (progress.readSize / time).coerceAtLeast(1)
                // Shadows the elapsed time; from here on, time is the estimated seconds remaining.
                val time = (progress.size - progress.readSize) / speed

                var hh = time / 3600
                var mm = (time % 3600) / 60
                var ss = time % 60

                var str_mm = if (mm < 10) "0" + mm else "" + mm
                var str_ss = if (ss < 10) "0" + ss else "" + ss

                // Hours are left out when zero and padded below 10. For example, 3725 s gives
                // hh=1, mm=2, ss=5, shown as "01:02:05".
                val timeStr = if (hh <= 0) {
                    "$str_mm:$str_ss"
                } else {
                    if (hh < 10) "0$hh:$str_mm:$str_ss" else "$hh:$str_mm:$str_ss"
                }
                // LiveData.value may only be set on the main thread, so the result is posted after
                // switching back from IO.
                withContext(Dispatchers.Main) {
                    downloadEvent.value =
                        AlbumViewModel.DownloadEvent.DownloadTime(progress.taskCount, timeStr)
                }
            }
        }
    }


    fun cancelDownload() {
        fileDownload.cancel()
    }

    fun downloadCancelCurrent() {
        fileDownload.cancelCurrent();
    }

    /**
     * Selection mode closes even when nothing gets queued.
     */
    fun download(items: List<AlbumItem>) {
        var downloadList = items;
        downloadIndex = -1;
        onCloseSelectViewAction()
        downloadList = downloadList.filter {
            !it.downloaded
        }
        // If every item is already downloaded, no Start event is posted and no task is added.
        if (downloadList.isEmpty()) return;
        AppContext.get().pauseSendMsg();//暂停所有msg
        // Start is posted before tasks are queued, so observers see it before any Download or
        // Progress event.
        downloadEvent.value = AlbumViewModel.DownloadEvent.Start
        // Each task pairs the camera URL with a new local media file named after the item, and
        // keeps the item itself.
        val downloadTasks = downloadList.map {
            FileDownload.Task(
                it.fileUrl,
                MediaStorage.createMediaFile(it.fileName), it
            )
        }
        fileDownload.addTask(downloadTasks)
    }

    /**
     * The callback runs from invokeOnCompletion, so it fires whether the deletion finished, threw
     * or was cancelled.
     */
    fun delete(items: List<AlbumItem>, callback: () -> Unit) {
        scope
            .launch {
                WifiCamera.deleteMedia(items)
                onCloseSelectViewAction()
            }.invokeOnCompletion {
                callback.invoke();
            }
    }

    fun requestFileList() {
        scope.launch {
            val list = WifiCamera.getMediaList()
            // An empty listing is reported as a Fail without a cause, the same as a null one.
            if(list.isNullOrEmpty()){
                fileList.value = ResultX.Fail()
                return@launch
            }
            // The storage lookups run on IO, and the block returns the updated list.
            withContext(Dispatchers.IO) {
                for (item in list!!) {
                    item.downloaded = MediaStorage.exists(item.fileName)
                    if (item.downloaded) {
                        item.filePath =
                            MediaStorage.getMediaFile(item.fileName)
                    }
                }
                list
            }.let {
                if(it != null){
                    fileList.value = ResultX.Success(it)
                }else{
                    fileList.value = ResultX.Fail()
                }
            }

        }.invokeOnCompletion {
            // A non-null cause means the coroutine threw or was cancelled, and that cause is
            // reported as the Fail's reason.
            if(it != null){
                fileList.value = ResultX.Fail(it)
            }
        }

    }







    /**
     * -2 means the counts have not been fetched yet. After a fetch each value is the next page to
     * load and counts down; a negative value means no pages are left.
     */
    private var pageOfPhoto : Int = -2
    private var pageOfVideo : Int = -2
    fun getMediaFiles(videoType: Boolean, refresh : Boolean = false, block: (List<AlbumItem>) -> Unit){
        scope.launch {
            // The page count query runs if either type is unfetched or on refresh, and it resets
            // both types at once.
            if(pageOfPhoto == -2 || pageOfVideo == -2 || refresh){
                WifiCamera.setMode("Storage")
                val camera = WifiCamera.getMediaFileSize()
                pageOfPhoto = camera.pageOfPhoto
                pageOfVideo = camera.pageOfVideo
            }
            val pageIndex = if(videoType) pageOfVideo else pageOfPhoto
            // Once a type is exhausted, the block gets an empty list and the camera is not
            // queried.
            if(pageIndex < 0){
                block.invoke(emptyList())
                return@launch
            }
            MLog.d("文件加载：是否为视频[$videoType] ,页数：["+pageIndex+"]")
            val files = WifiCamera.getMediaFiles(if(!videoType) WifiCamera.MEDIA_TYPE_PHOTO else WifiCamera.MEDIA_TYPE_VIDEO,pageIndex ) //1:照片 2：录像

            withContext(Dispatchers.IO){
                for (item in files) {
                    item.coverUrl = CameraApi.getThumbUrl(item.fid)
                    item.fileUrl = CameraApi.getDownloadUrl(item.fid)
                    item.downloaded =
                        MediaStorage.exists(item.fileName)
                    if (item.downloaded) {
                        item.filePath =
                            MediaStorage.getMediaFile(item.fileName)
                    }
                }

                // Items come back newest first by modifiyTime.
                files.sortedByDescending { it.modifiyTime }
            }.let {
                // The index drops only when the page returned items, so an empty page is asked for
                // again next time. Starting from 3, pages 3, 2, 1 and 0 load, then the index
                // reaches -1.
                if(it.isNotEmpty()){
                    if(videoType) pageOfVideo-- else pageOfPhoto--
                }
                MLog.d("文件加载 list："+it)
                block.invoke(it);
            }
        }.invokeOnCompletion {
            // On failure or cancellation, the caller still receives an empty list.
            if(it != null) block.invoke(emptyList())
        }
    }

    fun filterFileList(list : List<AlbumItem>, id: Int) : List<AlbumItem>{
       return  list.filter { it.type == id }
    }

    val itemClickEvent: AlbumItemView.ClickEvent<AlbumItem?> =
        object : AlbumItemView.ClickEvent<AlbumItem?> {
            // The count goes up when item.select is true and down otherwise, so it relies on
            // select already holding the item's state after the click. A long click only opens the
            // selection view and never changes the count.
            override fun onClick(longClick: Boolean, item: AlbumItem?) {
                if (longClick) {
                    selectCount = 0
                    selectViewOpenEvent.value = true;
                    selectViewIsOpen = true
                    actionEvent.value = Action.SelectView(true)
                }
                if (!longClick && item != null) {
                    if (item.select) {
                        selectCount += 1
                    } else {
                        selectCount -= 1
                    }
                    selectCountEvent.value = selectCount
                }
            }
        }

    /**
     * selectCount is not reset here; the next long click sets it back to 0.
     */
    fun onCloseSelectViewAction() {
        selectViewOpenEvent.value = false
        selectViewIsOpen = false;
        selectAll = false;
        actionEvent.value = Action.SelectView(false)
    }

    /**
     * Unlike closing, this leaves selectViewOpenEvent and selectAll unchanged.
     */
    fun onCheckEvent(isCheck: Boolean) {
        selectViewIsOpen = isCheck;
        actionEvent.value = Action.SelectView(isCheck)
    }


    fun onDownloadAction(pageId: Int) {
        actionEvent.value = Action.Download(pageId)
    }

    fun onDeleteAction(pageId: Int, showConfirmDialog: Boolean = true) {
        actionEvent.value = Action.Delete(pageId, showConfirmDialog)
    }

    fun onShareAction(pageId: Int) {
        actionEvent.value = Action.Share(pageId)
    }

    fun onSelectAll() {
        // Toggles, so the first call after closing selection posts SelectAll(true).
        selectAll = !selectAll
        actionEvent.value = Action.SelectAll(selectAll)
    }

    override fun onCleared() {
        super.onCleared()
        // Any pending or running downloads are released together with the view model.
        fileDownload.release()
    }

    fun destroy() {
        scope.launch {
            var cacheSize = GlideApp.getPhotoCacheDir(AppContext.get())?.length()
            println("===========GlideApp:size="+cacheSize)
            // Glide's memory cache is cleared on the main thread and its disk cache on IO, because
            // Glide requires those threads for the two calls.
            GlideApp.get(AppContext.get()).clearMemory();
            withContext(Dispatchers.IO){
                GlideApp.get(AppContext.get()).clearDiskCache();
                println("===========GlideApp 3:size="+cacheSize)
            }
            cacheSize = GlideApp.getPhotoCacheDir(AppContext.get())?.length()
            println("===========GlideApp 2:size="+cacheSize)
        }
    }

}
