/*
 * Picks one free port in onCreate and binds the import, upload and announcement services with it.
 * The upload service and the import service both report through one main-thread handler, which
 * turns message codes into status text. A finished Wi-Fi download, or a zip picked on the device
 * and copied to the cache, goes to startImport. startImport holds the request in pendingImport
 * until the import service is bound. onDestroy detaches the handler and progress listener from the
 * import service and unbinds each service.
 */
package com.renvinia.android.fragment

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.DesktopImportActivity
import com.renvinia.android.roboguice.CollectibleParserConfigInterface
import com.renvinia.android.roboguice.LookUpItemParserConfigInterface
import com.renvinia.android.service.BonjourService
import com.renvinia.android.service.ImportService
import com.renvinia.android.service.UploadService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ServerSocket

/**
 * Import from the desktop program: the app announces itself on the Wi-Fi network (BonjourService)
 * and waits for the program to send a zip over TCP (UploadService); a zip picked from the device
 * can be imported as well. ImportService then unpacks the zip and fills the database; this screen
 * shows the steps and the progress.
 */
abstract class ImportFragment : RoboORMSherlockFragment() {

    /**
     * The subclass supplies these three; they are handed to the import service on every connect.
     */
    abstract fun getLookUpItemParserConfigInterface(): LookUpItemParserConfigInterface?
    abstract fun getDeleteDatabaseWorkFragmentClass(): Class<out DeleteDatabaseWorkFragment?>
    abstract fun getCollectibleConfigProvider(): CollectibleParserConfigInterface?

    private var wifiStatusTextView: TextView? = null
    /**
     * The views stay null until onViewCreated, and every update goes through ?., so messages
     * arriving earlier change nothing on screen.
     */
    private var enableWifiButton: Button? = null
    private var zipButton: Button? = null
    private var progressMessageTextView: TextView? = null
    private var determinateProgressBar: ProgressBar? = null
    private var indeterminateProgressBar: ProgressBar? = null

    private var port = 0
    /**
     * These record whether bindService succeeded, so onDestroy unbinds only services that were
     * bound.
     */
    private var uploadServiceBound = false
    private var bonjourServiceBound = false
    private var importService: ImportService? = null

    /**
     * The zip waiting for the import service to be bound, with whether it came over Wi-Fi.
     */
    private var pendingImport: Pair<String, Boolean>? = null

    /**
     * Messages from both services arrive here, keyed by what. Codes not listed are ignored.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                UploadService.UPLOAD_SERVER_LISTENING -> showStatus("Waiting for the desktop program to send its data...", false)
                UploadService.UPLOAD_SERVER_CONNECTED -> showStatus("Connected to the desktop program", false)
                UploadService.UPLOAD_SERVER_DOWNLOADING -> showStatus("Receiving data...", false)
                // The downloaded zip's path comes in the message data under "filepath". Without a
                // path nothing happens.
                UploadService.UPLOAD_SERVER_DOWNLOAD_OK -> {
                    val filePath = msg.data.getString("filepath")
                    if (filePath != null) {
                        startImport(filePath, true)
                    }
                }
                UploadService.UPLOAD_SERVER_FAIL -> showStatus("The data was not received correctly. Please send it again.", false)
                ImportService.IMPORT_STARTING -> showStatus("Starting import...", false)
                ImportService.IMPORT_UNZIPPING -> showStatus("Unpacking...", false)
                ImportService.IMPORT_CLEANUP -> showStatus("Preparing the database...", false)
                ImportService.IMPORT_MOVING_COVERS -> showStatus("Moving covers...", false)
                ImportService.IMPORT_LOOKUPITEMS -> showStatus("Importing pick lists...", false)
                // This is the only step with the determinate bar; importProgressListener fills it
                // with counts.
                ImportService.IMPORT_COLLECTIBLES -> showStatus("Importing...", true)
                ImportService.IMPORT_ERROR -> {
                    showStatus("The import failed.", false)
                    // Hiding the bars leaves the final message visible.
                    hideProgress()
                }
                ImportService.IMPORT_DONE -> {
                    // The main screen reloads its lists when it sees this flag.
                    DesktopImportActivity.DID_IMPORT = true
                    showStatus("Import done.", false)
                    hideProgress()
                }
            }
        }
    }

    /**
     * For example, progress 40 of total 200 sets the bar to max 200 and value 40, and the text to
     * "Importing 40 of 200".
     */
    private val importProgressListener = ImportService.ImportServiceProgressListener { progress, total ->
        // Reported from the import task; the views are only touched on the main thread.
        handler.post {
            determinateProgressBar?.let {
                it.max = total
                it.progress = progress
            }
            // With a total of 0 the previous text stays.
            if (total > 0) {
                progressMessageTextView?.text = "Importing $progress of $total"
            }
        }
    }

    private val uploadServiceConnection = object : ServiceConnection {
        // Handing over the handler lets the upload steps and the downloaded path reach this
        // screen.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            (binder as UploadService.UploadServiceBinder).service.setCallingActivityHandler(handler)
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    private val bonjourServiceConnection = object : ServiceConnection {
        // Nothing is called on this service. It is bound only so it runs for as long as the
        // binding lasts.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {}
        override fun onServiceDisconnected(name: ComponentName) {}
    }

    private val importServiceConnection = object : ServiceConnection {
        // On each connect the service gets the handler, the progress listener and the subclass
        // configs, and then starts any queued import.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val service = (binder as ImportService.ImportServiceBinder).service
            importService = service
            service.setCallingAcitvityHandler(handler)
            service.setImportServiceProgressListener(importProgressListener)
            service.setLookUpItemParserConfigInterface(getLookUpItemParserConfigInterface())
            service.setDeleteDatabaseWorkFragmentClass(getDeleteDatabaseWorkFragmentClass())
            service.setCollectibleConfigProvider(getCollectibleConfigProvider())

            // Taking and clearing the request first means a queued zip starts at most once.
            val pending = pendingImport
            pendingImport = null
            // If an import is already running, the queued zip is dropped.
            if (pending != null && !service.isRunning) {
                if (pending.second) {
                    service.startImportFromWIFI(pending.first)
                } else {
                    service.startImportFromZip(File(pending.first))
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            importService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The upload server and the announcement use the same port, a free one picked here.
        port = try {
            // Binding to port 0 lets the system choose any free port. The socket is closed at once
            // and only the number is kept; 0 is used if that fails.
            ServerSocket(0).use { it.localPort }
        } catch (e: IOException) {
            0
        }

        // Bindings use the application context, and onDestroy unbinds with the same context.
        val context = requireContext().applicationContext
        context.bindService(Intent(context, ImportService::class.java), importServiceConnection, Context.BIND_AUTO_CREATE)
        // The upload and announcement services receive the port under the "port" extra.
        uploadServiceBound = context.bindService(Intent(context, UploadService::class.java).putExtra("port", port), uploadServiceConnection, Context.BIND_AUTO_CREATE)
        bonjourServiceBound = context.bindService(Intent(context, BonjourService::class.java).putExtra("port", port), bonjourServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.importfragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        wifiStatusTextView = view.findViewById(R.id.import_wifistatus)
        enableWifiButton = view.findViewById(R.id.import_enablewifi)
        zipButton = view.findViewById(R.id.import_zipfile)
        progressMessageTextView = view.findViewById(R.id.progressmessage)
        determinateProgressBar = view.findViewById(R.id.determinateprogressbar)
        indeterminateProgressBar = view.findViewById(R.id.indeterminateprogressbar)

        enableWifiButton?.setOnClickListener {
            // Coming back from the system Wi-Fi settings runs onResume, which refreshes the
            // status.
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }

        zipButton?.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "application/zip"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Started from the activity, which hands this request code back to this fragment.
            requireActivity().startActivityForResult(Intent.createChooser(intent, "Choose the export file"), REQUEST_CODE_PICK_ZIP)
        }

        // No progress bar shows until the first status message arrives.
        hideProgress()
    }

    override fun onResume() {
        super.onResume()
        // The Wi-Fi state is checked again each time the screen returns to the front.
        updateWifiStatus()
    }

    private fun updateWifiStatus() {
        val wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val address = wifiManager?.connectionInfo?.ipAddress ?: 0
        // An address of 0 means the device has no IP on the network, which counts the same as
        // Wi-Fi being off.
        if (wifiManager == null || !wifiManager.isWifiEnabled || address == 0) {
            wifiStatusTextView?.text = "Wi-Fi is off or not connected. Connect to the network of your computer to import."
            enableWifiButton?.visibility = View.VISIBLE
        } else {
            // The lowest byte of the address comes first; for example, 0x0101A8C0 gives
            // 192.168.1.1.
            val ip = (address and 0xff).toString() + "." + (address shr 8 and 0xff) + "." + (address shr 16 and 0xff) + "." + (address shr 24 and 0xff)
            wifiStatusTextView?.text = "Ready for import on $ip (port $port).\nStart the export to this device in the desktop program."
            enableWifiButton?.visibility = View.GONE
        }
    }

    @Deprecated("Called by DesktopImportActivity with the result of the zip picker")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for other request codes, cancelled picks, a missing URI and a detached fragment
        // are all ignored.
        if (requestCode != REQUEST_CODE_PICK_ZIP || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        val context = context ?: return

        // Copied out of the temp folder, which the import service empties before unpacking.
        val zipFile = File(context.cacheDir, CLZApplication.getInstance().appConstants.importZipFileName)
        // The same cache file is overwritten on each pick. If openInputStream returns null, the
        // method stops without a message.
        try {
            val input = context.contentResolver.openInputStream(uri) ?: return
            input.use { inputStream ->
                FileOutputStream(zipFile).use { output -> inputStream.copyTo(output) }
            }
        } catch (e: IOException) {
            showStatus("The file could not be read.", false)
            return
        }
        // false marks the zip as picked on the device rather than received over Wi-Fi.
        startImport(zipFile.absolutePath, false)
    }

    private fun startImport(zipFilePath: String, fromWifi: Boolean) {
        // This is the one entry point for both sources: the Wi-Fi download from the handler and
        // the picked zip.
        val service = importService
        if (service == null) {
            // Started as soon as the service is bound.
            pendingImport = Pair(zipFilePath, fromWifi)
            return
        }
        // A request made while an import is running is ignored.
        if (service.isRunning) return
        if (fromWifi) {
            service.startImportFromWIFI(zipFilePath)
        } else {
            service.startImportFromZip(File(zipFilePath))
        }
    }

    /**
     * Exactly one of the two bars is shown, the determinate one only when determinate is true.
     */
    private fun showStatus(message: String, determinate: Boolean) {
        progressMessageTextView?.visibility = View.VISIBLE
        progressMessageTextView?.text = message
        determinateProgressBar?.visibility = if (determinate) View.VISIBLE else View.GONE
        indeterminateProgressBar?.visibility = if (determinate) View.GONE else View.VISIBLE
    }

    private fun hideProgress() {
        determinateProgressBar?.visibility = View.GONE
        indeterminateProgressBar?.visibility = View.GONE
    }

    override fun onDestroy() {
        // The handler and listener are detached from the service before unbinding. The import
        // service is unbound unconditionally; the other two only if their binding succeeded.
        super.onDestroy()

        val context = requireContext().applicationContext
        importService?.setCallingAcitvityHandler(null)
        importService?.setImportServiceProgressListener(null)
        context.unbindService(importServiceConnection)
        if (uploadServiceBound) {
            context.unbindService(uploadServiceConnection)
        }
        if (bonjourServiceBound) {
            context.unbindService(bonjourServiceConnection)
        }
    }

    /**
     * 535 matches the request code that zipButton starts the picker with.
     */
    companion object {
        /**
         * DesktopImportActivity hands results of this request code to the fragment.
         */
        const val REQUEST_CODE_PICK_ZIP = 535
    }
}
