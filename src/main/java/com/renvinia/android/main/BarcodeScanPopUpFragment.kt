/*
 * Shows a dialog that hosts a barcode capture fragment, supplied by a subclass, inside a 4:3 area
 * sized to the window, and reports each barcode read to a listener. onAttach computes the area
 * size. onViewCreated then finds or adds the capture fragment, wires it up, applies the size and
 * loads the beep sound. onResume and onPause forward to the capture fragment's willBecomeActive
 * and willBecomeInactive. Each read goes through didScanBarcode, which vibrates and beeps
 * according to preferences before notifying the listener. scanWidth and scanHeight are shared
 * between computeSize, which writes them, and updateSize, which applies them.
 */
package com.renvinia.android.main

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.add.BarcodeScanFragment
import com.renvinia.android.fragment.PopUpDialogFragment
import com.renvinia.android.util.Prefs

/**
 * Subclasses supply the capture fragment through getNewBarcodeScanFragment. extensionSupport must
 * be set before onViewCreated to reach that fragment.
 */
abstract class BarcodeScanPopUpFragment : PopUpDialogFragment() {

    /**
     * Called after the vibration and sound feedback, and it receives this pop-up along with the
     * barcode.
     */
    interface Listener {
        fun didScanBarcode(fragment: BarcodeScanPopUpFragment, barcode: String)
    }

    /**
     * The pool allows up to 10 simultaneous streams on the music stream. It is created with the
     * fragment and released in onDismiss.
     */
    private val soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0)

    /**
     * Set by soundPool.load in onViewCreated and played by didScanBarcode.
     */
    private var beepSoundId = 0

    protected var captureFragment: BarcodeScanFragment? = null

    var listener: Listener? = null

    private lateinit var prefs: Prefs

    /**
     * This flag is copied into the capture fragment only in onViewCreated, so later changes do not
     * reach a fragment that already exists.
     */
    var extensionSupport = false

    /**
     * These hold the capture area size in pixels. They stay 0 until computeSize runs with an
     * attached activity.
     */
    private var scanWidth = 0
    private var scanHeight = 0

    private var rootFrameLayout: FrameLayout? = null
    private lateinit var captureFragmentHolder: FrameLayout

    private lateinit var vibrator: Vibrator

    /**
     * Every read is routed into didScanBarcode, so feedback and listener notification happen in
     * one place. The manual input button is ignored.
     */
    protected val barcodeCaptureListener = object : BarcodeScanFragment.BarcodeCaptureListener {
        override fun onBarcodeRead(captureFragment: BarcodeScanFragment, barcode: String) {

            this@BarcodeScanPopUpFragment.didScanBarcode(barcode)
        }

        override fun didPushManualInputButton(captureFragment: BarcodeScanFragment) {

        }
    }

    /**
     * Called only when the child fragment manager holds no fragment under
     * FRAGMENT_TAG_CAPTURE_FRAGMENT.
     */
    abstract fun getNewBarcodeScanFragment() : BarcodeScanFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = CLZApplication.getInstance().prefs
        vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        dimAmount = 0.4f

        return inflater.inflate(R.layout.fragment_barcode_scan_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootFrameLayout = view.findViewById(R.id.rootFrameLayout)

        captureFragmentHolder = view.findViewById(R.id.captureFragmentHolder)

        // After recreation the child fragment manager restores the capture fragment, so looking it
        // up by tag avoids adding a second one.
        captureFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_CAPTURE_FRAGMENT) as? BarcodeScanFragment

        if (captureFragment == null) {
            captureFragment = getNewBarcodeScanFragment()

            val transaction = childFragmentManager.beginTransaction()
            transaction.add(R.id.captureFragmentHolder, captureFragment!!, FRAGMENT_TAG_CAPTURE_FRAGMENT)
            transaction.commit()
        }

        // The listener and the flag are applied on every call, including to a restored fragment,
        // because the listener object belongs to this instance.
        captureFragment?.setBarcodeCaptureListener(barcodeCaptureListener)
        captureFragment?.extensionSupport = extensionSupport

        // This uses the size computed in onAttach.
        updateSize()

        captureFragmentHolder.invalidate()

        beepSoundId = soundPool.load(activity, R.raw.beep, 1)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If there is no activity, computeSize returns and leaves the previous size in place.
        computeSize()
    }

    override fun onResume() {
        super.onResume()

        captureFragment?.willBecomeActive()
    }

    override fun onPause() {
        super.onPause()

        captureFragment?.willBecomeInactive()
    }

    /**
     * Each kind of feedback is gated by its own preference: a 500 ms vibration, and the beep at
     * full volume with priority 1, no loop and normal rate. The listener is called in every case.
     */
    protected fun didScanBarcode(barcode: String) {
        if (prefs.scanVibrateEnabled) {
            vibrator.vibrate(500)
        }
        if (prefs.scanSoundEnabled) {
            soundPool.play(beepSoundId, 1.0f, 1.0f, 1, 0, 1.0f)
        }

        listener?.didScanBarcode(this, barcode)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        soundPool.release()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val fragment = this

        // The work runs 50 ms later on the current thread's looper, so computeSize reads the decor
        // view size at that later point. The capture is then switched inactive and active again.
        Handler().postDelayed({
            fragment.computeSize()
            fragment.updateSize()

            fragment.captureFragment?.willBecomeInactive()
            fragment.captureFragment?.willBecomeActive()
        }, 50)
    }

    /**
     * Fits a 4:3 area into 90% of the window, with width capped at MAX_WIDTH_DP. Example: a 1600 x
     * 600 px decor with the cap above 1440 px gives width 1440 and height 1080. That exceeds 540,
     * so height becomes 540 and width 720.
     */
    private fun computeSize() {
        val activity = activity ?: return

        val decorView = activity.window.decorView

        val maxHeight = (0.9 * decorView.height).toInt()

        var maxWidth = (0.9 * decorView.width).toInt()

        if (maxWidth > CLZUtils.convertDpToPixel(MAX_WIDTH_DP)) {
            maxWidth = CLZUtils.convertDpToPixel(MAX_WIDTH_DP)
        }

        scanWidth = maxWidth
        scanHeight = (scanWidth * 0.75).toInt()

        // When height is the limiting side, width is derived back from height so the 4:3 ratio
        // holds.
        if (scanHeight > maxHeight) {
            scanHeight = maxHeight
            scanWidth = (scanHeight / 0.75).toInt()
        }
    }

    /**
     * Reassigning layoutParams makes the holder request a new layout with the computed size.
     */
    private fun updateSize() {
        val layoutParams = captureFragmentHolder.layoutParams
        layoutParams.width = scanWidth
        layoutParams.height = scanHeight

        captureFragmentHolder.layoutParams = layoutParams
    }

    companion object {
        const val FRAGMENT_TAG_CAPTURE_FRAGMENT = "FRAGMENT_TAG_CAPTURE_FRAGMENT"

        /**
         * Upper bound for the capture width in dp, converted to pixels in computeSize.
         */
        const val MAX_WIDTH_DP = 600
    }
}
