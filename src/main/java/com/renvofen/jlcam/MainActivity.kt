/*
 * Hosts the app's connection, home, photos and settings screens in one container and moves between
 * them in response to bottom-navigation taps, connection callbacks and Wi-Fi events. Each fragment
 * is built once in onCreate and stored in fragmentMap. switchFragment is the single path that
 * picks the next fragment, sets the status bar colour, hides the current fragment and adds or
 * shows the next one. isCameraAp tracks whether the camera's access point is connected, and the
 * Wi-Fi listener uses it to decide when to show the lost-device toast. Coroutines run on
 * mainScope, which is cancelled in onDestroy, and missing permissions are requested on every
 * onStart.
 */
package com.renvofen.jlcam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.drameria.loglib.SLog
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ex.WifiStatusObserver
import com.renvofen.jlcam.ui.home.ConnectFragment
import com.renvofen.jlcam.ui.home.HomeFragment
import com.renvofen.jlcam.ui.home.PhotosFragment
import com.renvofen.jlcam.ui.home.SettingsFragment
import com.renvofen.jlcam.ui.home.album.AlbumViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), PhotosFragment.AlbumEventDelegate, ConnectFragment.ConnectPresenter,
    HomeFragment.LostPresenter {
    /**
     * The fragment now shown; while it is null, switchFragment adds the next fragment instead of
     * hiding anything.
     */
    private var currentFragment: Fragment? = null
    private val fragmentMap: HashMap<Int, Fragment> = hashMapOf()
    /**
     * Last id passed to switchFragment; onBackPressed reads it, and it can be wifiLostFragmentId
     * even though the connection fragment is on screen.
     */
    private var fragmentId = 0
    /**
     * Set from checkWifiConnected at startup and in onAvailable, and cleared on every Wi-Fi loss;
     * it only decides whether the lost-device toast appears.
     */
    private var isCameraAp = false
    private var isActivityVisible = false
    /**
     * Used only as the fragmentMap key for HomeFragment; no navigation item has this id, so home
     * is reached only through switchFragment calls in this class.
     */
    private var homeFragmentId = 1234
    /**
     * Has no fragmentMap entry; switchFragment maps it to the connection fragment while keeping
     * this id in fragmentId.
     */
    private var wifiLostFragmentId = 4321

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BuildConfig.SAVE_LOG) {
            SLog.attachActivity(this)
        }
        // The observer is initialised here, and the coroutine below registers the listener with it
        // later.
        WifiStatusObserver.getInstance().init(this)
        setContentView(R.layout.activity_main)
        // ConnectFragment and HomeFragment receive this activity as their presenter, which is how
        // onConnectSuccess and onCheckConnectLost get called.
        fragmentMap[R.id.connectionFragment] = ConnectFragment(this)
        fragmentMap[R.id.settingsFragment] = SettingsFragment()
        fragmentMap[R.id.photosFragment] = PhotosFragment()
        fragmentMap[homeFragmentId] = HomeFragment(this)
        switchFragment(R.id.connectionFragment)
        findViewById<BottomNavigationView>(R.id.bottomNavView)
            .setOnNavigationItemSelectedListener {
                switchFragment(it.itemId)
                true
            }

        // The listener is registered only after the first connection check finishes, so isCameraAp
        // holds that result before any Wi-Fi callback runs.
        mainScope.launch {
            isCameraAp = WifiCamera.checkWifiConnected()
            WifiStatusObserver.getInstance().addObserver(this@MainActivity, object :
                WifiStatusObserver.OnWifiStatusChangeListener {
                override fun onWifiLost(visible: Boolean) {
                    // When visible is false nothing is shown or switched, but the flag is still
                    // cleared below.
                    if (visible) {
                        if (isCameraAp) {
                            Toast.makeText(this@MainActivity, getString(R.string.lost_device), Toast.LENGTH_SHORT)
                                .show()
                        }
                        // Only a loss that happens while home is showing sends the user back to
                        // the connection screen.
                        if (currentFragment is HomeFragment) {
                            println("123-> onLost  wifiLostFragmentId")
                            switchFragment(wifiLostFragmentId)
                        }
                    }
                    isCameraAp = false
                }

                override fun onAvailable(visible: Boolean) {
                    // The flag is set only when the network is the camera AP and
                    // checkWifiConnected also succeeds; this callback never switches fragments.
                    if (WifiCamera.isCameraAP(this@MainActivity)) {
                        mainScope.launch {
                            if (WifiCamera.checkWifiConnected()) {
                                isCameraAp = true
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onItemCheckableChange(enable: Boolean) {
        // The bottom bar is hidden while album items are checkable and shown again once they are
        // not.
        findViewById<BottomNavigationView>(R.id.bottomNavView).visibility =
            (if (!enable) View.VISIBLE else View.GONE)
    }

    private fun switchFragment(fragmentId: Int, isCheck: Boolean = true) {
        println("123-> switchFragment id=$fragmentId ")
        val supportFragmentManager = supportFragmentManager
        val transaction = supportFragmentManager.beginTransaction()
        // Photos and settings get the accent status bar colour and everything else gets the dark
        // one; every id except wifiLostFragmentId must be a fragmentMap key, or the !! throws.
        val willShowFragment =
            when {
                fragmentId == R.id.photosFragment -> {
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryAccent)
                    fragmentMap[fragmentId]!!
                }
                fragmentId == R.id.settingsFragment -> {
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryAccent)
                    fragmentMap[fragmentId]!!
                }
                fragmentId == wifiLostFragmentId -> {
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
                    fragmentMap[R.id.connectionFragment]!!
                }
                else -> {
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
                    fragmentMap[fragmentId]!!
                }
            }

        // Set before the transaction, so a switch to wifiLostFragmentId is recorded under that id
        // rather than the connection id.
        this.fragmentId = fragmentId
        when {
            currentFragment != null -> {
                // Selecting the fragment already shown commits nothing. Hide and show keep each
                // fragment's state instead of recreating it.
                if (currentFragment != willShowFragment) {
                    transaction
                        .hide(currentFragment!!)
                    // A fragment is added to the container only the first time it is shown; after
                    // that it is just unhidden.
                    if (!willShowFragment.isAdded and !(supportFragmentManager.fragments.contains(willShowFragment)))
                        transaction
                            .add(R.id.fragmentHostView, willShowFragment, "javaClass")
                            .show(willShowFragment)
                            .commit()
                    else
                        transaction
                            .show(willShowFragment)
                            .commit()

                    currentFragment = willShowFragment
                }
            }
            else -> {
                // First switch, from onCreate: there is nothing to hide yet.
                currentFragment = willShowFragment
                transaction
                    .add(R.id.fragmentHostView, willShowFragment, "javaClass")
                    .show(willShowFragment)
                    .commit()
            }
        }

        // Only the plain connection id leads here: if the phone is already on the camera AP and
        // connected, it goes straight to home. A switch to wifiLostFragmentId skips this check.
        if (fragmentId == R.id.connectionFragment && WifiCamera.isCameraAP(this, false)) {
            mainScope.launch {
                if (WifiCamera.checkWifiConnected()) {
                    withContext(Dispatchers.Main) {
                        switchFragment(homeFragmentId)
                    }
                }
            }
        }
    }

    override fun onResume() {
        isActivityVisible = true
        super.onResume()
    }

    override fun onPause() {
        isActivityVisible = false
        super.onPause()
    }

    override fun onConnectSuccess() {
        println("123->  onConnectSuccess  switchFragment")
        switchFragment(homeFragmentId)
    }

    override fun onCheckConnectLost() {
        switchFragment(wifiLostFragmentId)
    }

    override fun onBackPressed() {
        if (fragmentId == R.id.photosFragment) {
            val albumViewModel = ViewModelProviders.of(this).get(AlbumViewModel::class.java)
            // While album items are in checkable mode, Back leaves that mode instead of closing
            // the activity.
            if (albumViewModel.isCheck) {
                albumViewModel.onCheckEvent(false)
                return
            }
        }
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any permission that was not granted opens the settings page; an empty result array
        // leaves the flag false.
        var hasPermissionDismiss = false
        for (i in grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                hasPermissionDismiss = true
                break
            }
        }

        if (hasPermissionDismiss) {
            goToSystemPermissionUi()
        }
    }

    private fun goToSystemPermissionUi() {
        val intent = Intent()
        // Opens this app's details page in system settings, where the user can grant the
        // permissions by hand.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    private fun checkPermissions() {
        // On Android S and later, the Bluetooth connect and scan permissions are requested as
        // well.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        } else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        // Only permissions not yet granted are requested; the result handler ignores the request
        // code.
        val checkSet = mutableListOf<String>()
        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) checkSet.add(permission)
        }

        if (checkSet.isNotEmpty())
            ActivityCompat.requestPermissions(this, checkSet.toTypedArray(), 6)
    }

    override fun onStart() {
        super.onStart()
        // Because this runs on every start, permissions still missing after a visit to settings
        // are requested again when the user returns.
        checkPermissions()
    }

    override fun onDestroy() {
        // Observation stops before the scope is cancelled, so no listener callback can launch work
        // on a cancelled scope.
        WifiStatusObserver.getInstance().unObserve()
        mainScope.cancel()
        super.onDestroy()
    }

    /**
     * Property initialisers run at construction, so mainScope exists before onCreate even though
     * it is declared last; the job ties all its coroutines to onDestroy's cancel.
     */
    private val job = Job()
    val mainScope = CoroutineScope(Dispatchers.Main + job)
}
