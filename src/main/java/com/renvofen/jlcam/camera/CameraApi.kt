/*
 * Retrofit interface for the camera's HTTP endpoints, with a companion that holds the URL strings
 * and the shared clients. The companion builds instance once with 12-second timeouts.
 * resetInstance swaps in a client with another timeout, so code that kept the old object still
 * uses the old client. A separate OkHttpClient loads images. stopGlideHttp turns it off, and each
 * call then fails with a local 404 until startGlideHttp is called. Most endpoints return Deferred
 * for coroutine await; deleteFile and checkHeartMessage return Call.
 */
package com.renvofen.jlcam.camera

import android.util.Log

import com.drameria.loglib.SLog
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.renvofen.jlcam.camera.media.MediaFileSize
import com.renvofen.jlcam.camera.media.MediaFiles
import com.renvofen.jlcam.camera.media.MediaListParser
import com.renvofen.jlcam.camera.settings.parser.MenuList

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Deferred

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.QueryName
import retrofit2.http.Url

interface CameraApi {
    companion object {
        /** The camera's address; the system property jlcam.camera.ip points it elsewhere. */
        val IP: String = System.getProperty("jlcam.camera.ip", "192.168.1.8")
        val HOST = "http://$IP/"
        /**
         * THUMB and DOWNLOAD end in "=", so the fid becomes the query value: getThumbUrl("abc", 5)
         * gives ${HOST}Storage?GetFileThumb=abc&t=5.
         */
        val THUMB = "${HOST}Storage?GetFileThumb="
        val DOWNLOAD = "${HOST}Storage?Download="
        /**
         * Adding t gives a different URL for each timestamp for the same fid.
         */
        fun getThumbUrl(fid:String,timestamp:Long): String {
                return "${THUMB}${fid}&t=$timestamp"
        }
        fun getThumbUrl(fid:String): String {
                return "${THUMB}${fid}"
        }

        fun getDownloadUrl(fid:String): String {
            return "${DOWNLOAD}${fid}"
        }

        val PREPAREVIDEOSTREAM_STEP = "${HOST}SetMode?Camera"
        val PREPAREVIDEOSTREAM_STEP2 = "${HOST}Camera?Stream=1"
        val PREVIEW_FRAME = "${HOST}Setup?GetPreviewFrame"
        /**
         * The stream uses port 8221 instead of the default HTTP port that HOST implies.
         */
        val VIDEO_STREAM_URL = "http://$IP:8221"

        const val MEDIA_TYPE_PHOTO = 1
        const val MEDIA_TYPE_VIDEO = 2
        /**
         * Built once when the companion loads, with 12-second connect, read and write timeouts. It
         * adds header logging only when SLog.logSaveLocal is set; resetInstance reassigns it.
         */
        var instance: CameraApi = Retrofit.Builder()
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addConverterFactory(LenientGsonConverterFactory.create())
            .baseUrl(HOST)
            .client(OkHttpClient().newBuilder().apply {
                connectTimeout(12, TimeUnit.SECONDS)
                readTimeout(12, TimeUnit.SECONDS)
                writeTimeout(12, TimeUnit.SECONDS)
                if (SLog.logSaveLocal) {
                    val interceptor = HttpLoggingInterceptor { message ->
                        SLog.slogD("CameraApi->  $message")
                    }
                    // HEADERS logs request and response lines and headers, but no bodies.
                    interceptor.level = HttpLoggingInterceptor.Level.HEADERS
                    addNetworkInterceptor(interceptor)
                }
            }.build())
            .build()
            .create(CameraApi::class.java)
        /**
         * The JvmName keeps this function from clashing with the getInstance getter that Kotlin
         * makes for the var instance.
         */
        @JvmName("sharedInstance") fun getInstance() = instance

        private fun logChunked(msg: String?) {
            msg?.let {
                if (it.length > 4000) {
                    var id = 0
                    while (id < it.length) {
                        val end = id + 4000
                        if (end < it.length) {
                            Log.i("CameraApi_$id", it.substring(id, end))
                        } else {
                            Log.i("CameraApi", it.substring(id, it.length))
                        }
                        id += 4000
                    }

                } else {
                    Log.i("CameraApi", it)
                }
            }
        }


        //可设置各种超时 日志等
        fun resetInstance(timeoutCount:Long = 12): CameraApi {
            // Builds the same converter, call adapter and logging as the first instance, but with
            // timeoutCount for all three timeouts. Default 12 matches the first instance. Stores
            // the result in instance, so later reads of instance get the new client.
            Log.i("CameraApi","resetInstance")
            val retrofitBuilder = Retrofit.Builder()
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(LenientGsonConverterFactory.create())
                .baseUrl(HOST)

            val builder = OkHttpClient().newBuilder()
            //链接超时
            builder.connectTimeout(timeoutCount, TimeUnit.SECONDS)
            builder.readTimeout(timeoutCount, TimeUnit.SECONDS)
            builder.writeTimeout(timeoutCount, TimeUnit.SECONDS)

            if (SLog.logSaveLocal) {
                val interceptor = HttpLoggingInterceptor { message ->  
                    SLog.slogD("CameraApi->  $message")
                }
                interceptor.level = HttpLoggingInterceptor.Level.HEADERS
                builder.addNetworkInterceptor(interceptor)
            }
            val client = builder.build()

            val cameraApi = retrofitBuilder.client(client).build().create(CameraApi::class.java)
            instance = cameraApi
            return instance
        }

        //GlideURL支持
        private var glideClient: OkHttpClient? = null
        @Volatile
        private var isStopGlide = false
         fun stopGlideHttp(){

             isStopGlide = true
             println("GlideAppX->  stopGlideHttp=$isStopGlide")
         }
        fun startGlideHttp(){
            isStopGlide = false
            println("GlideAppX->  startGlideHttp=$isStopGlide")
        }
        fun getGlideOkhttp(): OkHttpClient {
            if (glideClient == null) {
                //图片专用 Okhttp 请求器，下载时可被拦截
                val glideBuilder = OkHttpClient().newBuilder()
                    .addInterceptor(Interceptor { chain ->
                        println("GlideAppX->  isStopGlide=$isStopGlide")
                        // While stopped, the chain never proceeds, so no network call is made.
                        // OkHttp's Response.Builder needs the code, protocol, message and request,
                        // so all four are set, with an empty body.
                        if (isStopGlide) {
                            Response.Builder()
                                .code(404)
                                .protocol(Protocol.HTTP_2)
                                .message("Network is closed by download")
                                .body("".toResponseBody("text/html; charset=utf-8".toMediaType()))
                                .request(chain.request())
                                .build()
                        } else {
                            chain.proceed(chain.request())
                        }
                    })

                val interceptor = HttpLoggingInterceptor { message -> println("GlideAppX->  $message") }
                interceptor.level = HttpLoggingInterceptor.Level.BODY
                // As a network interceptor it logs only calls that reach the network; the local
                // 404 path never reaches it.
                glideBuilder.addNetworkInterceptor(interceptor)
                glideClient = glideBuilder.build()
                // The dispatcher runs at most one async call at a time, and other enqueued calls
                // wait.
                glideClient?.dispatcher?.maxRequests = 1
            }
            return glideClient!!
        }

        fun isVideo(type: Int): Boolean {
            return type == MEDIA_TYPE_VIDEO
        }
    }

    //获取菜单配置
    @GET("Setup?GetMenuJson")
    fun getMenuList(): Deferred<MenuList>

    //设置参数指定键值
    @GET("Setup")
    @Headers("Content-Type:text/plain; charset=utf-8")
    fun setting(@QueryMap(encoded = true) map: Map<String, String>): Deferred<CamResponse>

    @GET
    fun execute(@Url url: String): Deferred<CamResponse>

    @GET("Setup")
    fun getSetupJson(@QueryName param: String): Deferred<ResponseBody>

    @GET("Setup?GetBatteryStatus")
    fun getBatteryStatus(): Deferred<BatteryStatus>

    //获取文件个数
    @GET("Storage?GetDirFileInfo")
    fun getNumberOfFiles(): Deferred<NumberOfFiles>

    //获取文件列表
    @GET("Storage?GetFileList")
    fun getFileList(): Deferred<MediaListParser>

    //获取媒体文件个数大小信息//查看媒体文件大小
    @GET("Storage?GetDirFileInfo")
    fun getMediaFileSize(): Deferred<MediaFileSize>

    @GET("Storage?GetSD_Info")
    fun getSDCardInfo(): Deferred<SDCardInfo>

    //获取媒体文件
    @GET("Storage")
    fun getMediaFiles(@Query("GetFilePage") page: Int, @Query("type") type: String): Deferred<MediaFiles>

    //删除文件
    @GET("Storage")
    fun deleteFile(@Query("Delete") fid: String): Call<CamResponse>


    /**
     * The same AliveAck path as sendHeartMessage, but returned as a Call instead of a Deferred.
     */
    @GET("Misc?AliveAck")
    fun checkHeartMessage(): Call<CamResponse>
    //关机
    @GET("Misc?PowerOff")
    fun powerOff(): Deferred<CamResponse>
    /**
     * setMode(CameraMode.PHOTO) requests SetMode?PhotoCapture as a bare query name.
     */
    @GET("SetMode")
    fun setMode(@QueryName mode: String):Deferred<CamResponse>

    //相机拍照
    @GET("Setup")
    fun action(@Query("Shutter") start: Int): Deferred<CamResponse>

    @GET("Misc?IsWifiPasswordValid")
    fun isWifiPasswordValid(): Deferred<NeedChangePassword>
    /**
     * 发送心跳接口
     */
    @GET("Misc?AliveAck")
    fun sendHeartMessage(): Deferred<CamResponse>

}
