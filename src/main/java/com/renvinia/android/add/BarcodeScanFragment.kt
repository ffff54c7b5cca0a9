/*
 * Turns camera scan results into one confirmed barcode, optionally with a supplemental extension
 * appended, and shows scan status on an overlay. Frames arrive in didScan, where the main code
 * must repeat MAIN_BARCODE_THRESHOLD times. With extensionSupport, the fragment then enters an
 * extension phase that ends when one extension repeats, when frame and time limits pass, or when a
 * timer calls reportMainBarcode. Both endings go through reportBarcodeFound, which posts the
 * result to the listener and pauses decoding for a cooldown. The counted sets, currentMainBarcode,
 * isTryingExtension and the extension timer are state shared by these paths, and timer callbacks
 * are posted through mainThreadHandler before touching it.
 */
package com.renvinia.android.add

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.renvinia.CLZStringUtils
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.camera2.CameraFragment
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.CountedSet
import com.renvinia.android.util.Prefs
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.Size
import java.util.Timer
import java.util.TimerTask

/**
 * Callers drive scanning with willBecomeActive and willBecomeInactive, which also attach and
 * detach the partial-cache listener.
 */
open class BarcodeScanFragment : CameraFragment(), ResizableController {
    private lateinit var appConstants: AppConstants
    private lateinit var prefs: Prefs

    private lateinit var viewFinderFrameLayout: ViewFinderFrameLayout
    private lateinit var manualInputImageButton: ImageButton
    private var alreadyScannedTextView: TextView? = null

    internal var searchExtensionTextView: TextView? = null
    private var lowQualityCameraTextView: TextView? = null

    private var isActive = false
    /**
     * Set from the moment a barcode is reported until the cooldown task posts back, and while set,
     * didScan drops every frame.
     */
    internal var isOnCoolDown = false
    /**
     * Chooses which half of didScan runs, and lets reportMainBarcode ignore a timeout that arrives
     * after the phase has already ended.
     */
    private var isTryingExtension = false

    /**
     * Shared timer used only to schedule the fade of the already-scanned message.
     */
    private val timer = Timer()
    private var alreadyScannedTimer: TimerTask? = null
    /**
     * Holds at most one pending extension timeout, because the old timer is cancelled each time
     * before a new one is created.
     */
    private var extensionSearchTimer: Timer? = null

    // previous barcode data
    private val barcodeCountedSet = CountedSet<String>()
    /**
     * Also filled during the main phase, so an extension read while the main code was being
     * confirmed already counts toward EXTENSION_THRESHOLD.
     */
    private val extensionCountedSet = CountedSet<String>()
    /**
     * Non-empty only during the extension phase, and it is the value the partial-cache listener
     * compares against.
     */
    private var currentMainBarcode = ""

    /**
     * Start of the extension phase in epoch milliseconds, used for the MINIMUM_SCAN_TIME check and
     * for logging.
     */
    private var extensionSearchTime = 0L

    /**
     * Bound to the looper of the thread that constructs the fragment, and used to move timer
     * callbacks and listener calls off timer threads.
     */
    private val mainThreadHandler = Handler()

    /**
     * Controls viewfinder visibility and whether layoutViewFinder may shift the manual input
     * button.
     */
    protected var showViewFinder = false
    /**
     * Read in onViewCreated, so it must be set before the view is created to take effect.
     */
    var showManualInputButton = false
    /**
     * Read both when the main code is confirmed and when sizing the viewfinder, which gets a
     * flatter 3:1 shape when this is set.
     */
    var extensionSupport = false

    private var extensionReadTries = 0

    interface BarcodeCaptureListener {
        fun onBarcodeRead(fragment: BarcodeScanFragment, barcode: String)
        fun didPushManualInputButton(fragment: BarcodeScanFragment)
    }

    /**
     * Queried with getStatus for the current main barcode, and its listener is attached only
     * between willBecomeActive and willBecomeInactive.
     */
    private val partialBarcodeCache = PartialBarcodeCache()

    var manualInputOkButtonText = "Search"

    private val partialCacheListener = object : PartialBarcodeCache.Listener {
        // Other barcodes and non-partial results are ignored, so only the code being extended can
        // lengthen the timeout to PARTIAL_BARCODE_EXTENSION_SEARCH_TIME.
        override fun didCheckBarcode(barcode: String, isPartial: Boolean) {
            if (barcode == currentMainBarcode && isPartial) {
                setExtensionTimerToExtended()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appConstants = CLZApplication.instance.appConstants
        prefs = CLZApplication.instance.prefs
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_barcodecapture, container, false)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The viewfinder and the manual button are cast as non-null, so the layout must contain
        // them. The three text views are cast as nullable, and every later use goes through ?.
        viewFinderFrameLayout = view.findViewById<View>(R.id.viewFinderFrameLayout) as ViewFinderFrameLayout
        lowQualityCameraTextView = view.findViewById<View>(R.id.lowQualityCameraTextView) as TextView?
        alreadyScannedTextView = view.findViewById<View>(R.id.alreadyScannedTextView) as TextView?
        searchExtensionTextView = view.findViewById<View>(R.id.searchExtensionTextView) as TextView?
        manualInputImageButton = view.findViewById<View>(R.id.manualInputImageButton) as ImageButton

        // The warning is shown under the same condition that makes startScanning skip
        // super.startScanning.
        if (ContextUtils.canScanBarcodes(context)) {
            lowQualityCameraTextView?.visibility = View.GONE
        } else {
            lowQualityCameraTextView?.visibility = View.VISIBLE
        }

        // A tap anywhere on the fragment requests focus only when manual focus is enabled.
        view.setOnClickListener {
            if (isManualFocusEnabled) {
                requestFocus()
            }
        }
        viewFinderFrameLayout.setColor(Color.parseColor("#FFFFFF"))

        // only re-layout the viewfinder when the bounds actually changed
        view.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (top == oldTop && left == oldLeft && right == oldRight && bottom == oldBottom) {
                return@addOnLayoutChangeListener
            }

            layoutViewFinder()
        }

        // If no listener has been set, the tap does nothing.
        manualInputImageButton.setOnClickListener { barcodeCaptureListener?.didPushManualInputButton(this) }

        if (showManualInputButton) {
            manualInputImageButton.visibility = View.VISIBLE
        } else {
            manualInputImageButton.visibility = View.GONE
        }

        // The view may still have zero size here, so the layout-change listener runs the layout
        // again once real bounds exist.
        layoutViewFinder()
    }

    /* Barcode scanning.
    * -----------------
    * Check main read, if this is read 2 times, cache it, we need to wait, don't stop until we collect the guaranteed 2 readings.
    * Then also check the following reads for an extension, filter it in a cache.
    * When we've found 2 extensions matching, we assume this extension, and glue it to the main code, we return it as main code.
    *
    * But: we may not actually find any extension! After 15 frames and at least 1 second, or when the search timer runs out,
    * we time out and return the main code only.
    */
    fun didScan(inResults: List<ScanResult>) {
        // Logs every raw result before normalisation.
        for (r in inResults) {
            Log.d("scanned", "scanned " + r.text)
        }

        // Normalises first, so the EAN-13 read "0012345678905" and the UPC-A read "012345678905"
        // count as the same main code.
        val scanResults = convertEan13ToUpcA(inResults)

        // Only the first result is treated as the main code, and the remaining results contribute
        // extensions only.
        val result = scanResults[0]

        // During cooldown the frame has no effect on the counts or the timers.
        if (isOnCoolDown) {
            return
        }

        if (isTryingExtension == false) {
            // An empty main text neither counts nor collects extensions.
            if (result.text.length > 0) {
                barcodeCountedSet.add(result.text)

                run {
                    val strings = getExtensionBarCodes(scanResults)
                    for (ext in strings) {
                        extensionCountedSet.add(ext)
                    }
                }


                // For example, the first frame with a given text gives a count of 1 and the second
                // gives 2, which reaches MAIN_BARCODE_THRESHOLD.
                val barcCount = barcodeCountedSet[result.text] ?: 0
                if (barcCount >= MAIN_BARCODE_THRESHOLD) { // we've found our barcode 2 times
                    // The next barcode needs two fresh reads. extensionCountedSet is kept so that
                    // extensions seen so far still count.
                    barcodeCountedSet.clear() // reset, we found a barcode match

                    if (extensionSupport) {

                        // Remembered for the partial-cache listener, for status checks on later
                        // frames, and for the final concatenation.
                        currentMainBarcode = result.text

                        isTryingExtension = true
                        extensionSearchTime = System.currentTimeMillis()

                        // going to work on extension search stuff
                        viewFinderFrameLayout.setColor(Color.parseColor("#FF8000"))

                        // Drops any earlier timeout before arming a new one.
                        if (extensionSearchTimer != null) {
                            extensionSearchTimer!!.cancel()
                            extensionSearchTimer = null
                        }

                        extensionSearchTimer = Timer()

                        searchExtensionTextView?.setText(TRYING_TO_FIND_EXTENSION_STRING)
                        searchExtensionTextView?.setVisibility(View.VISIBLE)
                        layoutViewFinder()

                        // After 1500 ms the timeout is posted to the handler. reportMainBarcode
                        // returns early if an extension was found first.
                        extensionSearchTimer!!.schedule(object : TimerTask() {
                            override fun run() {
                                mainThreadHandler.post { reportMainBarcode() }
                            }
                        }, EXTENSION_SEARCH_TIME.toLong())

                        // check statuses
                        val status = partialBarcodeCache.getStatus(result.text)
                        if (status == PartialBarcodeCache.Status.PARTIAL) {
                            setExtensionTimerToExtended()
                        } else if (status == PartialBarcodeCache.Status.NOT_SEARCHED) {
                            searchExtensionTextView?.setText(SEARCHING_TEXT)
                        }

                    } else {
                        // Without extension support, the second matching read is reported at once.
                        reportBarcodeFound(result.text)
                    }
                }
            }
            // Returns so that the confirming frame is not also counted as an extension try.
            return
        }

        // we are here when we are trying to find an extension

        // if the partial cache says the barcode is partial, the search time gets extended
        val status = partialBarcodeCache.getStatus(currentMainBarcode)
        // Checked on every extension-phase frame. A PARTIAL status keeps restarting the 5000 ms
        // timer and also blocks the frame-limit exit below.
        if (status == PartialBarcodeCache.Status.PARTIAL) {
            setExtensionTimerToExtended()
        } else if (status == PartialBarcodeCache.Status.NOT_SEARCHED) {
            searchExtensionTextView?.setText(SEARCHING_TEXT)
        }

        // searching
        ++extensionReadTries
        // Milliseconds since the extension phase started.
        val time = (System.currentTimeMillis() - extensionSearchTime)

        // Extensions are distinct within one frame, so a new extension needs two frames. One seen
        // once during the main phase needs only one more.
        val strings = getExtensionBarCodes(scanResults)
        for (ext in strings) {
            extensionCountedSet.add(ext)

            val extCount = extensionCountedSet[ext] ?: 0
            // The first extension to reach the threshold wins, and it is appended to the main
            // code.
            if (extCount >= EXTENSION_THRESHOLD) {
                Log.d("Scanner", "Found extension in " + extensionReadTries + " tries / " + time + " ms.")

                // We're done, we found an extension, yay!
                if (extensionSearchTimer != null) {
                    extensionSearchTimer!!.cancel()
                    extensionSearchTimer = null
                }

                // Resets all phase state so that the next scan starts from the main phase.
                barcodeCountedSet.clear()
                extensionCountedSet.clear()
                isTryingExtension = false
                extensionSearchTime = 0
                extensionReadTries = 0

                searchExtensionTextView?.setText(EXTENSION_FOUND_STRING)
                searchExtensionTextView?.setVisibility(View.VISIBLE)

                layoutViewFinder()

                // An empty separator glues the extension directly after the main code.
                val finalBarcode = CLZStringUtils.concatWithSeparator(currentMainBarcode, ext, "")

                reportBarcodeFound(finalBarcode)
                // Cleared after reporting, which ends the partial-cache listener's matching.
                currentMainBarcode = ""
            }
        }

        // For example, after 15 frames at 1200 ms with a non-partial status, the main code is
        // reported alone. If 15 frames arrive by 800 ms, the exit waits for later frames or the
        // 1500 ms timer.
        if (isTryingExtension && extensionReadTries >= EXTENSION_SEARCH_FRAME_LIMIT && time > MINIMUM_SCAN_TIME && status != PartialBarcodeCache.Status.PARTIAL) {
            // too many tries, too much time: report the main barcode only
            // this can happen if we have no extension after all!
            reportMainBarcode()
        }
    }

    internal fun reportMainBarcode() {
        // Returns early so that a timeout arriving after an extension was found, or after a second
        // timeout, reports nothing.
        if (!isTryingExtension) {
            return
        }
        val duration = (System.currentTimeMillis() - extensionSearchTime)
        Log.d("Scanner", "Failed to find extension in " + extensionReadTries + " tries / " + duration + " ms.")

        // Same reset as the success path, except that extensionSearchTime is left to be
        // overwritten by the next phase start.
        barcodeCountedSet.clear()
        extensionCountedSet.clear()
        extensionReadTries = 0
        isTryingExtension = false

        // we're done! final result!
        searchExtensionTextView?.setText(EXTENSION_NOT_FOUND_STRING)
        searchExtensionTextView?.setVisibility(View.VISIBLE)

        layoutViewFinder()

        // currentMainBarcode is read before it is cleared.
        reportBarcodeFound(currentMainBarcode)
        currentMainBarcode = ""
    }

    private fun reportBarcodeFound(barcode: String) {
        // Every report cancels the pending extension timeout, whichever path reached here.
        extensionSearchTimer?.cancel()
        extensionSearchTimer = null

        // The listener call is always posted, even when this already runs on the handler's thread.
        mainThreadHandler.post { // we need to report found on main thread
            barcodeCaptureListener?.onBarcodeRead(this, barcode)
        }

        // Set before decoding pauses, so that frames already in flight are dropped by didScan.
        isOnCoolDown = true

        // cooldown
        pauseDecoding()

        // A daemon timer per cooldown, cancelled inside its own task so its thread ends after one
        // run.
        val coolDownTimer = Timer(true)
        coolDownTimer.schedule(object : TimerTask() {
            override fun run() {
                coolDownTimer.cancel()
                // Clearing the cooldown, restoring the white frame, hiding the status text and
                // resuming decoding all happen together on the handler's thread.
                mainThreadHandler.post {
                    isOnCoolDown = false
                    viewFinderFrameLayout.setColor(Color.parseColor("#FFFFFF"))

                    searchExtensionTextView?.visibility = View.GONE

                    resumeDecoding()
                }
            }
        }, SCAN_COOLDOWN_TIME)

        // Green marks a reported barcode until the cooldown task turns the frame white again.
        viewFinderFrameLayout.setColor(Color.parseColor("#00FF00"))
    }

    private var barcodeCaptureListener: BarcodeCaptureListener? = null

    fun setBarcodeCaptureListener(barcodeCaptureListener: BarcodeCaptureListener?) {
        this.barcodeCaptureListener = barcodeCaptureListener
    }

    /**
     * Starts the camera scan and attaches the partial-cache listener so that cache results can
     * extend the timeout.
     */
    fun willBecomeActive() {
        isActive = true

        startScanning()

        partialBarcodeCache.listener = partialCacheListener
    }

    /**
     * Stops scanning and detaches the listener, so cache callbacks no longer reach this fragment.
     */
    fun willBecomeInactive() {
        isActive = false

        stopScanning()

        partialBarcodeCache.listener = null
    }

    override fun startScanning() {
        // Before the fragment is attached, context is null and scanning is not started.
        if (context == null) {
            return
        }

        if (ContextUtils.canScanBarcodes(context)) {
            super.startScanning()
        }
    }

    fun showAlreadyScanned(message: String) {
        // Cancels the earlier fade so that it cannot hide the new message before its full two
        // seconds.
        if (alreadyScannedTimer != null) {
            alreadyScannedTimer!!.cancel()
            alreadyScannedTimer = null
        }

        alreadyScannedTextView?.setText(message)
        alreadyScannedTextView?.animate()?.alpha(1.0f)

        val timerTask = object : TimerTask() {
            override fun run() {
                // The timer task runs off the UI thread, so the fade is posted to the view.
                alreadyScannedTextView?.post { alreadyScannedTextView?.animate()?.alpha(0.0f) }
            }
        }

        alreadyScannedTimer = timerTask
        timer.schedule(timerTask, ALREADY_SCANNED_MESSAGE_TIME)
    }

    private fun layoutViewFinder() {
        val v = view ?: return
        // For example, a 1000 px wide view gives a 900 px wide viewfinder, 300 px high with
        // extensionSupport or 450 px without.
        val width = (v.width * 0.9).toInt()
        var height = if (extensionSupport) (width / 3) else (width / 2) // large to fit UPC barcodes

        // If the conversion gave 48 px and the view were 300 px high, the height would clamp to
        // 252 px.
        var heightWithoutManualInputButton = v.height - CLZUtils.convertDpToPixel(16)

        // the view may not have so much space...
        if (height > heightWithoutManualInputButton) {
            height = heightWithoutManualInputButton
        }

        // Centres the viewfinder, and the same x and y are used as opposite margins.
        val x = (v.width - width) / 2
        val y = (v.height - height) / 2

        // if viewfinder would overlap with manual input button, we should move it to the side
        if (showViewFinder) {
            // When the viewfinder's bottom passes the button's top, the button is moved right by a
            // fifth of the view width. Otherwise it goes back to a 4 dp margin.
            if (y + height > manualInputImageButton.top) {
                val params = manualInputImageButton.layoutParams as FrameLayout.LayoutParams
                params.leftMargin = (v.width / 5)
                manualInputImageButton.layoutParams = params
            } else {
                val params = manualInputImageButton.layoutParams as FrameLayout.LayoutParams
                params.leftMargin = CLZUtils.convertDpToPixel(4)
                manualInputImageButton.layoutParams = params
            }
        }

        val params = FrameLayout.LayoutParams(width, height)
        params.setMargins(x, y, x, y)
        viewFinderFrameLayout.layoutParams = params
        if (showViewFinder) {
            viewFinderFrameLayout.visibility = View.VISIBLE
        } else {
            viewFinderFrameLayout.visibility = View.GONE
        }
        // Posted so that the new layout params are applied in a later layout pass.
        viewFinderFrameLayout.post { viewFinderFrameLayout.requestLayout() }
    }

    /**
     * The whole fragment view is what the resize controller resizes.
     */
    override fun getResizableView(): View? {
        return view
    }

    /**
     * Resizing below 300 by 100 dp is not offered, which keeps room for the flattened viewfinder.
     */
    override fun getMinimumSizeDp(): Size {
        return Size(300, 100)
    }

    private fun setExtensionTimerToExtended() {
        searchExtensionTextView?.setText(PARTIAL_BARCODE_FOUND_STRING)

        // Replaces the current timer, whether it is the 1500 ms one or an earlier extended one, so
        // each call restarts a 5000 ms wait.
        extensionSearchTimer?.cancel()

        extensionSearchTimer = Timer()
        extensionSearchTimer!!.schedule(object : TimerTask() {
            override fun run() {
                mainThreadHandler.post { reportMainBarcode() }
            }
        }, PARTIAL_BARCODE_EXTENSION_SEARCH_TIME)
    }

    companion object {
        // debugging
        private const val AJ_DEBUG = false

        // times (ms)
        private const val ALREADY_SCANNED_MESSAGE_TIME: Long = 2000
        /**
         * Public, unlike the other times, and also used as the cooldown delay in
         * reportBarcodeFound.
         */
        const val SCAN_COOLDOWN_TIME: Long = 2000

        // strings
        private const val EXTENSION_FOUND_STRING = "Barcode + extension found"
        private const val EXTENSION_NOT_FOUND_STRING = "Barcode found"
        private const val PARTIAL_BARCODE_FOUND_STRING = "Partial found, scanning for extension"
        private const val TRYING_TO_FIND_EXTENSION_STRING = "Finding extension..."
        private const val SEARCHING_TEXT = "Checking Core"

        // barcode stuff
        private const val EXTENSION_THRESHOLD = 2
        /**
         * Reads of identical main text needed before a barcode is accepted.
         */
        private const val MAIN_BARCODE_THRESHOLD = 2

        private const val EXTENSION_SEARCH_FRAME_LIMIT = 15          // if we've fetched this amount of frames in the extension search...
        private const val MINIMUM_SCAN_TIME = 1000                   // if also this amount of time has also been passed...
        private const val EXTENSION_SEARCH_TIME: Long = // ... too many tries, too much time -> assume main barcode only
            1500
        private const val PARTIAL_BARCODE_EXTENSION_SEARCH_TIME: Long =
            5000 // if we've found a partial barcode, the extension read time gets extended like this

        // collects the distinct, non-empty extensions of the scan results
        fun getExtensionBarCodes(results: List<ScanResult>): List<String> {
            // For example, extensions ["12", null, "", "12", "345"] give ["12", "345"].
            return results.mapNotNull { result -> result.extension?.takeIf { it.isNotEmpty() } }
                .distinct()
        }

        // If the UPC is EAN-13 and starts with 0, return it as UPC-A
        fun convertEan13ToUpcA(results: List<ScanResult>): List<ScanResult> {
            val fixedResults = ArrayList<ScanResult>()
            for (result in results) {
                // Only 13-character texts starting with '0' lose their first character. The
                // extension is kept unchanged.
                if (result.text.length == 13 && result.text[0] == '0') {
                    fixedResults += ScanResult(result.text.substring(1), result.extension)
                } else {
                    fixedResults += result
                }
            }

            return fixedResults
        }
    }
}
