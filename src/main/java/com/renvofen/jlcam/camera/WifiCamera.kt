/*
 * WifiCamera is a single shared facade over CameraApi that drives the camera over its Wi-Fi link.
 * Most calls put the camera in a mode ("Storage" or "Setup"), then send requests and await them
 * one after another. Settings go out as single-key maps. The menu JSON and current-values JSON are
 * parsed to build menus and preferences, or to pull out the camera's SSID and key. Those
 * SSID/password pairs are merged into a Hawk map under "wifiInfo". The shared state is the
 * replaceable cameraApi and currentMode, which only a successful setMode updates and which
 * checkPreviewEnable reads.
 */
package com.renvofen.jlcam.camera

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.orhanobut.hawk.Hawk
import com.renvofen.jlcam.camera.media.MediaFileSize
import com.renvofen.jlcam.camera.media.MediaFiles
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.camera.settings.MenuBuilder
import com.renvofen.jlcam.camera.settings.parser.PreferenceCurrentValues
import com.renvofen.jlcam.camera.settings.parser.PreferenceTranslate
import com.renvofen.jlcam.ex.logD
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceBuilder
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object WifiCamera {
    const val MEDIA_TYPE_PHOTO = 1
    const val MEDIA_TYPE_VIDEO = 2
    private val MOBILE_BRAND = arrayOf("vivo")

    /**
     * Every request in this object goes through whatever instance this holds at call time, so
     * calls made after resetCameraApi use the new instance.
     */
    internal var cameraApi = CameraApi.getInstance()
    val videoStreamUrl = CameraApi.VIDEO_STREAM_URL

    fun isVideo(type: Int): Boolean {
        return CameraApi.isVideo(type)
    }

    /**
     * Builds a fresh CameraApi with the given timeoutCount, 12 by default, and stores it for all
     * later calls.
     */
    fun resetCameraApi(timeoutCount: Long = 12) {
        cameraApi = CameraApi.resetInstance(timeoutCount)
    }

    /**
     * Stays empty until the first successful setMode, and checkPreviewEnable does nothing while it
     * is empty.
     */
    private var currentMode = ""
    private var currentMediaMode = "VideoCapture"
    fun release() {
    }

    /**
     * Decides only by comparing the address that WifiHelper reports through getWifiAddress(false)
     * with one fixed value.
     */
    fun isCameraAP(context: Context, check: Boolean = false): Boolean {
        return WifiHelper(context).getWifiAddress(false) == "192.168.1.8"
    }

    val streamRefreshEvent = MutableLiveData<String>()

    /*wifi信息*/
    suspend fun connection(): Boolean {
        // An empty map means Setup mode failed or the menu had no usable Wi-Fi entry; in that case
        // nothing is written to Hawk.
        val wifiInfoMap =  getWifiInfo()
        if (wifiInfoMap.isEmpty()){
            return false
        }
        saveWifiInfo(wifiInfoMap)
        return true
    }

    /**
     * Merges one pair into the stored map, so a password already saved for the same SSID is
     * replaced.
     */
    fun saveWifiInfo(ssid:String,psw:String) {
        val msgMap = hashMapOf<String,String>()
        msgMap[ssid] = psw
        // Hawk returns the stored map, or the fresh empty default when nothing was saved yet.
        var wifiInfoMap =  Hawk.get("wifiInfo",HashMap<String,String>())
        wifiInfoMap.putAll(msgMap)
        Hawk.put("wifiInfo",wifiInfoMap)
    }

    /**
     * Keys in saveMap overwrite stored ones, and all other stored pairs are kept.
     */
    fun saveWifiInfo(saveMap:HashMap<String,String>) {
        var wifiInfoMap =  Hawk.get("wifiInfo",HashMap<String,String>())
        wifiInfoMap.putAll(saveMap)
        Hawk.put("wifiInfo",wifiInfoMap)
    }

    fun getWifiPSW(ssid:String):String {
        var wifiInfoMap =  Hawk.get("wifiInfo",HashMap<String,String>())
        println("123->  wifiInfoMap=${wifiInfoMap.keys}")
        logD("wifiInfoMap==${wifiInfoMap.keys} ")
        // An unknown SSID yields a fixed default string instead of null, so callers cannot tell a
        // saved password from the fallback.
        return wifiInfoMap[ssid] ?: "12345678"
    }

    /*连接不获取 wifi信息*/
    suspend fun connectionWithNotGetWifiInfo(mode: String): Boolean {
        // The result of syncTime is not checked, so success depends only on the heartbeat
        // response.
        syncTime()
        return  cameraApi.sendHeartMessage().await().success
    }

    fun sendHeartMessage() {
        cameraApi.sendHeartMessage()
    }

    suspend fun checkPreviewEnable() {
        // For example, after getSDCardInfo has left currentMode as "Storage", and that is not a
        // media mode, this switches back to "VideoCapture".
        if (currentMode.isNotEmpty()) {
            if (!CameraMode.isMediaMode(currentMode)) {
                setMode(currentMediaMode)
            }
        }
    }

    suspend fun getSDCardInfo(): Pair<SDCardInfo, NumberOfFiles> {
        // The response of the mode switch is ignored, and the two queries run one after the other.
        setMode("Storage")
        val card = cameraApi.getSDCardInfo().await()
        val files = cameraApi.getNumberOfFiles().await()
        return card to files
    }

    suspend fun getBatteryStatus() : BatteryStatus{
        // Battery status is requested in "Setup" mode; a failed switch does not stop the request.
        setMode("Setup")
        return cameraApi.getBatteryStatus().await()
    }

    suspend fun setMode(mode: String): CamResponse {
        val resp = cameraApi.setMode(mode).await()
        // On failure the previous mode stays recorded, so currentMode reflects the last switch the
        // camera accepted.
        if (resp.success) {
            currentMode = mode
        }
        return resp
    }

    suspend fun record(start: Boolean): CamResponse {
        // photo sends the same action(1) as starting a recording, so which one happens depends on
        // the mode set beforehand.
        return if (start) cameraApi.action(1).await() else cameraApi.action(0).await()
    }

    suspend fun photo(): CamResponse {
        return cameraApi.action(1).await()
    }

    suspend fun getMediaList(): MutableList<AlbumItem>? {
        val resp = setMode("Storage")
        // Returns null, rather than an empty list, when the camera refuses "Storage" mode.
        if (!resp.success) return null
        val albumFiles= cameraApi.getFileList().await()
        return withContext(Dispatchers.IO) {
            val albumFileList = albumFiles.list
            // Items are changed in place: each gets a thumbnail URL from fid and modifiyTime and a
            // download URL from fid, and the same list is returned.
            albumFileList.forEach {
                //加上缩略图路径
                it.coverUrl = CameraApi.getThumbUrl(it.fid, it.modifiyTime)
                //加上文件下载路径
                it.fileUrl = CameraApi.getDownloadUrl(it.fid)
            }
            albumFileList
        }

    }

    suspend fun getMediaFiles(type: Int,page: Int): List<AlbumItem> {
        // Any type other than the two constants throws IllegalArgumentException before any request
        // is sent.
        val typeStr = when (type) {
            MEDIA_TYPE_PHOTO -> {
                "Photo"
            }
            MEDIA_TYPE_VIDEO -> {
                "Video"
            }
            else -> {
              throw IllegalArgumentException("[$type],该类型还没支持！！ by getMediaFiles");
            }
        }
        // Any failure of the request, network errors included, yields the files of a default
        // MediaFiles() instead of an exception.
        val mediaFiles= try {
            cameraApi.getMediaFiles(page,typeStr).await()
        }catch (e: Exception){
            MediaFiles()
        }
        return mediaFiles.files
    }

    /**
     * 获取媒体文件大小
     */
    suspend fun getMediaFileSize(): MediaFileSize {
        // As in getMediaFiles, any exception is swallowed and a default MediaFileSize() is
        // returned.
        return try {
            cameraApi.getMediaFileSize().await()
        }catch (e: Exception){
            MediaFileSize()
        }
    }

    suspend fun deleteMedia(data: List<AlbumItem>) {
        // Deletes one file at a time with blocking execute() on the IO dispatcher. A failing item
        // is skipped, responses are not checked, and the caller gets no per-item result.
        withContext(Dispatchers.IO) {
            for (item in data) {
                try {
                    cameraApi.deleteFile(item.fid).execute()
                }catch (e: Exception){
                    continue
                }
            }
        }
    }

    /*延时摄影-设置*/
    suspend fun timeLapseSet(id : Int, time : String) : CamResponse{
        //当前为个性化，先默认保存时间.
        if (id != 2){
        // When id is 2 no time is sent, so the camera keeps its stored time.
        cameraApi.setting(mapOf("TimeLapseHHMMSS" to time)).await()
        }
       // The mode is sent last, and only its response is returned; the response to the time
       // setting is discarded.
       return cameraApi.setting(mapOf("TimeLapseMode" to id.toString())).await()
    }

    /**
     * 开关+密码 设置为车机
     */
    suspend fun valueSet(toggle : Boolean, value:String, cmd:String) : CamResponse{
        // statusCmd becomes "Password" for "PasswordProtectionMode" and "SerialNoSet" for
        // "SerialNoEn"; any other cmd leaves it empty.
        var statusCmd = ""
        if (cmd  == "PasswordProtectionMode"){
           statusCmd = "Password"
        }else if (cmd == "SerialNoEn"){
           statusCmd = "SerialNoSet"
        }
        // The toggle is inverted on the wire: true sends "0" and false sends "1".
        cameraApi.setting(mapOf(cmd to if (toggle) "0" else "1")).await()
        // The value is URL-encoded as UTF-8, so "a b&c" goes out as "a+b%26c".
        return cameraApi.setting(mapOf(statusCmd to URLEncoder.encode(value, "utf-8"))).await()
    }

    /**
     *  时间设置 设置为车机
     */
    suspend fun targetRecordingTimeSet(toggle : Boolean, timeStart:String, timeStop:String) : CamResponse{
        // Start and stop times are sent before the switch, with the same inverted toggle; only the
        // switch's response is returned.
        cameraApi.setting(mapOf("TargetRecordingTimeStartHHMM" to timeStart)).await()
        cameraApi.setting(mapOf("TargetRecordingTimeStopHHMM" to timeStop)).await()
        return cameraApi.setting(mapOf("TargetRecordingTime" to if (toggle) "0" else "1")).await()
    }

    /**
     * 支持同步车机解锁 时间设置
     */
    suspend fun targetRecordingTimeSet(toggle : Boolean, timeStart:String, timeStop:String
                                       ,timeSetStartCmd:String,
                                       timeSetStopCmd:String,
                                       timeSetStatusCmd:String) : CamResponse{

        // Same order as the fixed-key overload, but the caller supplies all three setting keys.
        cameraApi.setting(mapOf(timeSetStartCmd to timeStart)).await()
        cameraApi.setting(mapOf(timeSetStopCmd to timeStop)).await()
        return cameraApi.setting(mapOf(timeSetStatusCmd to if (toggle) "0" else "1")).await()
    }


    suspend fun powerOff() : Boolean {
        return try {
            // Any exception is printed and reported as false, the same as a refused power-off.
            cameraApi.powerOff().await().success
        }catch (e: Exception){
            e.printStackTrace()
            false
        }
    }

    /*检查 wifi是否可连接*/
    suspend fun checkWifiConnected() : Boolean {
        return try {
            // Reports false both when the camera answers with failure and when the request throws.
            cameraApi.sendHeartMessage().await().success
        }catch (e: Exception){
            e.printStackTrace()
            false
        }
    }


    /*Wifi设置*/
    suspend fun wifiSet(ssid : String,password : String) : CamResponse {
        // Key first, then ESSID, and only the ESSID response decides success and is returned.
        cameraApi.setting(mapOf("WifiKey" to password)).await()
        val resultCam =  cameraApi.setting(mapOf("ESSID" to ssid)).await()
        if (resultCam.success) {
            val msgMap = hashMapOf<String, String>()
            // Both values are URL-decoded before storing, so callers pass encoded text; "My%20Cam"
            // is saved as "My Cam".
            msgMap[URLDecoder.decode(ssid,"utf-8")] = URLDecoder.decode(password,"utf-8")
            var wifiInfoMap = Hawk.get("wifiInfo", HashMap<String, String>())
            wifiInfoMap.putAll(msgMap)
            Hawk.put("wifiInfo", wifiInfoMap)
        }
        return resultCam
    }


    /**
     * Sends one key/value pair. syncTime uses it with the phone's local time, formatted with a
     * four-digit year and then cut by two leading characters.
     */
    suspend fun setting(cmd : String,value: String) : CamResponse{
        return cameraApi.setting(mapOf(cmd to value)).await()
    }

    /**
     * 同步为设备的时间
     */
    suspend fun syncTime() : CamResponse {
        // yyMMddHHmm
        return setting("TimeDateYYMMDDhhmm", SimpleDateFormat("yyyyMMddHHmm").format(System.currentTimeMillis()).substring(2))
    }

    /*获取所有配置*/
    suspend fun getAllSettings() : List<Menu> {

        // Three requests run in order, dictionary, menu list, then current values, and each is
        // awaited before the next starts.
        val translateJson = cameraApi.getSetupJson("GetDicJson").await().string()//配置翻译
        val menusData = cameraApi.getMenuList().await()//菜单数据
        val currentValuesJson = cameraApi.getSetupJson("GetAllSettingsList").await().string()//当前值

            return withContext(Dispatchers.IO) {
                // Combining the three sources runs on the IO dispatcher.
                MenuBuilder(translateJson,currentValuesJson,menusData.menuList).getMenuList()
            }

    }

    /**
     * 获取Preference列表
     */
    suspend fun getPreferences(): List<Preference> {
        val translateJson = cameraApi.getSetupJson("GetDicJson").await().string()//配置翻译
        val menuJson = cameraApi.getSetupJson("GetMenuJson").await().string()
        val currentValuesJson = cameraApi.getSetupJson("GetAllSettingsList").await().string()
        // Current values and translations are parsed first and passed into PreferenceBuilder with
        // the raw menu JSON.
        return withContext(Dispatchers.IO) {
            //当前值提供给一些控件使用
            val currentValues = PreferenceCurrentValues(currentValuesJson)
            //预览翻译
            val translate = PreferenceTranslate(translateJson)
            //建议所有设置
            PreferenceBuilder(menuJson,currentValues,translate).build()
        }
    }

     private suspend fun getWifiInfo(): HashMap<String, String> {
         val wifiInfoMap = hashMapOf<String, String>()
         // Must succeed before anything is read; otherwise the empty map is returned and
         // connection() reports false.
         val resultCam = setMode("Setup")
         if (!resultCam.success) return wifiInfoMap;
         syncTime()//同步设备时间,避免系统时间不准确!!!!
         val menuJson = cameraApi.getSetupJson("GetMenuJson").await().string()
         val currentValuesJson = cameraApi.getSetupJson("GetAllSettingsList").await().string()
         val menuJsonObj = JSONObject(menuJson)
         // A missing "Menu Description" or "Menu" returns whatever has been collected so far,
         // which here is the empty map.
         var menuDesc = menuJsonObj.optJSONObject("Menu Description") ?: return wifiInfoMap
         var menuArr= menuDesc.optJSONArray("Menu") ?: return wifiInfoMap
         val menuArraySize = menuArr.length()
         for (i in 0 until menuArraySize){
             val menuObj = menuArr.optJSONObject(i) ?: continue
             val getCMD = menuObj.optString("get cmd") ?: ""
             /*wifi*/
             val itemArr : JSONArray? = menuObj.optJSONArray("item")
             // Only an entry whose command is "nocmd_wifi_settings" and that has at least two
             // items counts. Item 0 names the SSID setting and item 1 names the key setting.
             if (getCMD == "nocmd_wifi_settings" && itemArr != null && itemArr.length() >= 2){
                 val essidCmd = itemArr.optJSONObject(0).optString("get cmd") ?: ""
                 val wifiKeyCmd = itemArr.optJSONObject(1).optString("get cmd") ?: ""
                 var currentValues = PreferenceCurrentValues(currentValuesJson)
                 // Both values are URL-decoded, so the map holds plain text.
                 val essidValue = URLDecoder.decode(currentValues.getCurrentValue(essidCmd),"utf-8")
                 val wifiKeyValue = URLDecoder.decode(currentValues.getCurrentValue(wifiKeyCmd),"utf-8")
                 var macValue = currentValues.getCurrentValue("MAC")
                 // Keeps only the last six characters of the MAC value; an empty value leaves the
                 // suffix empty.
                 if(macValue.isNotEmpty()){//mac地址6尾
                     macValue = macValue.substring(macValue.length - 6,macValue.length)
                 }
                 wifiInfoMap[essidValue] = wifiKeyValue
                 // The same password is stored under the bare SSID and under SSID plus MAC suffix,
                 // so getWifiPSW finds it by either name.
                 wifiInfoMap[essidValue + macValue] = wifiKeyValue
                 logD("getWifiInfo ssid=$essidValue" + "  macTrip=$macValue")
             }
         }
         return wifiInfoMap
    }

    /*获取wifi密码安全配置*/
    suspend fun checkWifiPassword(): Boolean =try {
        // The result of the mode switch is ignored. Any exception, including unparseable JSON,
        // makes the whole call return false.
        setMode("Setup")
        val menuJson = cameraApi.getSetupJson("GetMenuJson").await().string()
        val menuJsonObj =JSONObject(menuJson)
        val appLayoutObj = menuJsonObj.optJSONObject("App Layout")
        // optInt yields 0 when the flag is absent, so cameras without it are treated as not
        // supporting the check.
        if (appLayoutObj != null && appLayoutObj.optInt("Check Password Safe") == 1
        ) {   //1:支持,0:不支持
              val wifiIsvalidRet = cameraApi.isWifiPasswordValid().await()
              wifiIsvalidRet.needChange
        } else {
            false
        }

    } catch (e: Exception) {
        false
    }

    /**
     *  获取wifi 设置
     */
    suspend fun getWifiSettingPreference(): WifiPreference{
        // Unlike getWifiInfo, no mode switch or time sync happens first.
        val menuJson = cameraApi.getSetupJson("GetMenuJson").await().string()
        val currentValuesJson = cameraApi.getSetupJson("GetAllSettingsList").await().string()
        val menuJsonObj = JSONObject(menuJson)
        // A missing menu structure gives a preference with empty values and limits 10 and 16; a
        // menu without a Wi-Fi entry reaches the end and gets 10 and 10.
        var menuDesc = menuJsonObj.optJSONObject("Menu Description") ?: return WifiPreference("","",10,16)
        var menuArr= menuDesc.optJSONArray("Menu") ?: return WifiPreference("","",10,16)
        val menuArraySize = menuArr.length()
        for (i in 0 until menuArraySize) {
            val menuObj = menuArr.optJSONObject(i) ?: continue
            val getCMD = menuObj.optString("get cmd") ?: ""
            /*wifi*/
            if (getCMD == "nocmd_wifi_settings") {
                val itemArr : JSONArray? = menuObj.optJSONArray("item")
                // An entry with fewer than two items is skipped, and the search goes on with the
                // next menu entry.
                if (itemArr == null || itemArr.length() < 2) continue
                val essidObj =  itemArr.optJSONObject(0)
                val wifiKeyObj =  itemArr.optJSONObject(1)

                val essidCmd = essidObj.optString("get cmd") ?: ""
                val wifiKeyCmd = wifiKeyObj.optString("get cmd") ?: ""

                // A missing "min length" reads as 0 and a missing "max length" as -1.
                val essidMinLength : Int = essidObj.optInt("min length")
                val wifiKeyMinLength : Int = wifiKeyObj.optInt("min length")

                val essidMaxLength : Int = essidObj.optInt("max length",-1)
                val wifiKeyMaxLength : Int = wifiKeyObj.optInt("max length",-1)
                //当前车机状态(并不是当前手机连接的热点)
                return WifiPreference(
                    PreferenceCurrentValues(currentValuesJson).getCurrentValue(essidCmd),
                    PreferenceCurrentValues(currentValuesJson).getCurrentValue(wifiKeyCmd),
                    essidMinLength,
                    wifiKeyMinLength,
                    essidMaxLength,
                    wifiKeyMaxLength).apply {
                        // The preference is keyed by the SSID command, so a later save can use
                        // that setting name.
                        this.key = essidCmd
                        this.title = "WIFI"
                }
            }
        }
        return WifiPreference("","",10,10)
    }

    /*Setup WiFi设置 */
    suspend fun setWifi(ssid: String, password: String): CamResponse =
        try {
            // The key, then the ssid, go into the query as given, so both must already be
            // URL-encoded.
            val url = "${CameraApi.HOST}Setup?WifiKey=$password&ESSID=$ssid"

            // Unlike every other call here, this bypasses cameraApi and opens a raw GET on
            // CameraApi.HOST.
            val con = URL(url).let {
                it.openConnection() as HttpURLConnection
            }.apply {
                requestMethod = "GET"
                doInput = true
                doOutput = false
                connectTimeout = 10_000
                // Any single read that blocks longer than one second throws, and the outer catch
                // turns that into a default CamResponse().
                readTimeout = 1_000
                setRequestProperty("Content-type", "text/plain")
                setRequestProperty("Accept-Charset", "utf-8")
                setRequestProperty("contentType", "utf-8")
                this.connect()
            }

            var line: String? = null
            val builder = StringBuilder()
            // A failed read still releases the connection and its stream.
            try {
                val reader = BufferedReader(InputStreamReader(con.inputStream, "utf-8"))
                // The anonymous function copies each line into line before the null check, and
                // lines are joined without separators.
                while (reader.readLine().also(
                        fun(i: String?) {
                            line = i
                        }
                    ) != null) {
                    builder.append(line)
                }
                reader.close()
            } finally {
                con.disconnect()
            }

            //返回结果打印
            val result = builder.toString().trim().toString()
            Log.d("123->"," 打印响应 $result")
            // A body that is not JSON throws here, and a missing "Result" gives -1.
            val json = JSONObject(result)
            val resultCode: Int = json.optInt("Result", -1)
            CamResponse(resultCode)
        } catch (e: Exception) {
            // Every failure, from connecting to parsing, returns a default CamResponse() instead
            // of throwing.
            e.printStackTrace()
            Log.d("123->"," 打印响应error ${e.message}")
            CamResponse()
        }





}
