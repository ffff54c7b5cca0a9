/*
 * Shows a live camera preview on a TextureView and hands YUV frames from the same camera to a list
 * of pluggable decoders. The surface texture listener picks the preview buffer size and creates
 * the preview Surface. Once that Surface exists, startScanning has set shouldInitialize and camera
 * permission is granted, initializeCamera is posted. That coroutine opens the first camera from
 * enumerateCameras, chooses an output frame size, builds an ImageReader and starts one repeating
 * request that feeds both surfaces. Frames arrive on a dedicated thread and are offered to the
 * decoders in alternating order, while configureTransform and convertOutputRectToViewRect keep
 * preview and view coordinates in step with display rotation.
 */
package com.renvinia.android.camera2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.renvinia.R

import java.io.Closeable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Open, with protected views, sizes and matrix, so a subclass can set targetSizes, targetPixels
 * and decoders, read previewToSurfaceViewMatrix and override startScanning.
 */
open class CameraFragment : Fragment() {

    /**
     * Receives each frame with the rotation, in degrees, needed to show it upright. Returning true
     * hands the Image to the decoder, which must then close it; returning false leaves closing to
     * the fragment and lets the next decoder try the same frame.
     */
    interface Decoder {
        fun onImageAvailable(
            image: Image,
            rotationCompensation: Int
        ): Boolean
    }

    protected lateinit var rootFrameLayout: FrameLayout
    protected lateinit var autoFitSurfaceView: TextureView
    /**
     * Wraps the TextureView's SurfaceTexture; created on the first onSurfaceTextureAvailable and
     * reset to null on destroy. A non-null value is required both to start the camera and to
     * finish creating the capture session.
     */
    protected var autoFitSurfaceViewSurface: Surface? = null

    /**
     * Uses the application context, but the first access still goes through requireContext, so it
     * must happen while the fragment is attached.
     */
    private val cameraManager: CameraManager by lazy {
        val context = requireContext().applicationContext
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * enumerateCameras puts back-facing entries before front-facing ones, so this is a back camera
     * whenever one passes the filter. Null when no camera qualifies, which makes both the texture
     * listener and initializeCamera return early.
     */
    private val preferredCameraId: String? by lazy {
        val cameras = enumerateCameras(cameraManager)
        cameras.firstOrNull()?.cameraId
    }

    /**
     * Cached for preferredCameraId; initializeCamera reads it only after that id was non-null, so
     * it is present there.
     */
    private val characteristics: CameraCharacteristics? by lazy {
        preferredCameraId?.let { cameraId ->
            cameraManager.getCameraCharacteristics(cameraId)
        }
    }

    /**
     * Assigned only when createCaptureSession succeeds.
     */
    private lateinit var session: CameraCaptureSession

    /**
     * Device and session callbacks, including the ones that write cameraIsOpen, run on this
     * thread; it lives until onDestroy.
     */
    private val cameraThread = HandlerThread("CameraThread").apply { start() }
    private val cameraHandler = Handler(cameraThread.looper)

    /**
     * The ImageReader listener, and so every Decoder call, runs on this thread, not the main
     * thread.
     */
    private val imageReaderThread = HandlerThread("imageReaderThread").apply { start() }
    private val imageReaderHandler = Handler(imageReaderThread.looper)

    /**
     * Non-null means an opened device. Set by initializeCamera, cleared by stopScanning and
     * onStop, and checked so that a second open is not started.
     */
    private var camera: CameraDevice? = null

    /**
     * Size of the YUV frames given to decoders. It stays null until initializeCamera picks it, and
     * updateSurfaceViewSize and convertOutputRectToViewRect do nothing or return null until then.
     * Once set it is kept on later openings unless a targetSizes match replaces it.
     */
    protected var outputFrameSize: Size? = null
    /**
     * Buffer size of the TextureView's SurfaceTexture. It is used for the transform and gives the
     * aspect ratio that the output frame size must match.
     */
    protected var previewStreamSize: Size? = null

    /**
     * Ordered preferences: the first entry that the camera supports exactly wins, for the preview
     * size and for the output frame size alike.
     */
    protected var targetSizes: List<Size>? = null

    /**
     * Offered each frame in turn, with the order reversed on odd frames.
     */
    var decoders: List<Decoder> = emptyList()

    var isManualFocusEnabled = false

    /**
     * Set before initializeCamera is posted and cleared when its job completes, so the texture
     * listener and startScanning cannot post a second start while one is pending or running.
     */
    private var isInitializingCamera = false
    /**
     * Written from camera-thread callbacks. initializeCamera checks it before and after creating
     * the session, so a device that closed or failed in the meantime ends the start.
     */
    private var cameraIsOpen = false
    private var mManualFocusEngaged = false

    /**
     * Replaced on every initializeCamera run; the old reader is closed first.
     */
    private lateinit var previewImageReader: ImageReader

    /**
     * Kept so the repeating preview request can be changed and rebuilt after it has started.
     */
    private lateinit var viewFinderSurfaceCaptureRequest: CaptureRequest.Builder

    /**
     * Only its parity is used, to choose the decoder order.
     */
    private var frameCounter: Int = 0

    /** Whether the camera should be opened once the preview surface is ready */
    private var shouldInitialize: Boolean = false

    /** Pixel count that the output frame size should come closest to. */
    protected var targetPixels: Int = 200000

    /**
     * The last matrix applied to the TextureView, exposed so subclasses can map between preview
     * and view coordinates.
     */
    protected var previewToSurfaceViewMatrix = Matrix()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout must contain the rootFrameLayout FrameLayout and the view_finder TextureView
        // that onViewCreated casts to.
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootFrameLayout = view.findViewById(R.id.rootFrameLayout) as FrameLayout

        autoFitSurfaceView = view.findViewById(R.id.view_finder) as TextureView
        // Re-applies the preview transform whenever the root view's bounds change; removed again
        // in onDestroyView.
        view.addOnLayoutChangeListener(onLayoutChangeListener)

        // This listener drives the whole start: buffer size, Surface creation, a deferred camera
        // start and transform updates.
        autoFitSurfaceView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {

            // False until the first frame after each onSurfaceTextureAvailable has triggered a
            // transform update.
            private var didInitialUpdate: Boolean = false

            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                // Without a camera the Surface is never created, so startScanning cannot start
                // anything either.
                val cameraId = preferredCameraId ?: return

                val characteristics = cameraManager.getCameraCharacteristics(cameraId)

                val map = characteristics.get<StreamConfigurationMap>(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
                )!!
                // Prefer one of the target sizes, falling back to the first supported SurfaceTexture size
                val sizes = map.getOutputSizes(SurfaceTexture::class.java)

                // Each pass overwrites previewStreamSize, so a miss resets it to null. Example:
                // targetSizes [1920x1080, 1280x720] on a camera offering 1280x720 but not
                // 1920x1080 ends with 1280x720.
                targetSizes?.let { optionalSizes ->
                    for (optionalSize in optionalSizes) {
                        previewStreamSize = sizes.firstOrNull { candidateSize ->
                            candidateSize.width == optionalSize.width && candidateSize.height == optionalSize.height
                        }
                        if (previewStreamSize != null) {
                            break
                        }
                    }
                }
                // Also reached when targetSizes is null; a size kept from an earlier texture is
                // then reused instead of taking the first entry.
                if (previewStreamSize == null) {
                    previewStreamSize = map.getOutputSizes(SurfaceTexture::class.java)[0]
                }

                // Makes the camera fill the texture at the chosen stream size rather than at the
                // view's size; configureTransform then scales it to the view.
                surfaceTexture.setDefaultBufferSize(previewStreamSize!!.width, previewStreamSize!!.height)

                // Only the first availability after creation or destroy builds a Surface and may
                // start the camera.
                if (autoFitSurfaceViewSurface == null) {
                    autoFitSurfaceViewSurface = Surface(surfaceTexture)

                    // Posted so the view has been laid out. If startScanning ran before the
                    // Surface existed it only set shouldInitialize, and the camera is started here
                    // instead.
                    view.post {
                        updateSurfaceViewSize()

                        // The same conditions startScanning checks, so whichever runs last with
                        // everything ready starts the camera, and only once.
                        if (shouldInitialize && camera == null && !isInitializingCamera) {
                            val permissionResult = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                            val hasCameraPermission = permissionResult == PackageManager.PERMISSION_GRANTED
                            if (hasCameraPermission) {
                                isInitializingCamera = true
                                // A further post defers the start by one more main-loop turn,
                                // after the transform update above.
                                autoFitSurfaceView.post {
                                    initializeCamera()
                                }
                            }
                        }
                    }
                }
                // The next frame then refreshes the transform once more.
                didInitialUpdate = false // Re-track the next onSurfaceTextureUpdated callback
            }

            // Keeps the buffer at the chosen stream size when the view is resized; before a size
            // is chosen nothing happens.
            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                val previewSize = previewStreamSize ?: return

                surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height)
            }
            // Returning true lets the TextureView release its SurfaceTexture. Clearing the Surface
            // makes a running initializeCamera stop, and makes the next availability build a new
            // Surface.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean = true.also {
                autoFitSurfaceViewSurface = null
            }
            // Only the first frame after availability posts a transform update; later frames do
            // nothing here.
            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
                if (!didInitialUpdate) {
                    // Update the transform once the first frame has arrived
                    didInitialUpdate = true;
                    autoFitSurfaceView.post {
                        updateSurfaceViewSize()
                    }
                }
            }
        }

        val window = activity?.window

        // Kept on while the view exists; cleared in onDestroyView.
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        autoFitSurfaceView.setOnClickListener {
        }
    }

    /**
     * The buffer size and transform are applied now and again on the next main-loop turn. The
     * posted block reuses the size captured here.
     */
    override fun onResume() {
        super.onResume()

        val previewSize = previewStreamSize
        if (previewSize != null) {
            autoFitSurfaceView.surfaceTexture?.setDefaultBufferSize(previewSize.width, previewSize.height)
        }

        updateSurfaceViewSize()

        Handler().post {
            if (previewSize != null) {
                autoFitSurfaceView.surfaceTexture?.setDefaultBufferSize(previewSize.width, previewSize.height)
            }
            updateSurfaceViewSize()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Records the wish to scan even when the camera cannot start yet; the texture listener then
     * starts it once the Surface exists. Without camera permission nothing starts, and no
     * permission is requested here.
     */
    open fun startScanning() {
        shouldInitialize = true

        if (camera == null
            && autoFitSurfaceViewSurface != null
            && !isInitializingCamera
        ) {

            val permissionResult = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            val hasCameraPermission = permissionResult == PackageManager.PERMISSION_GRANTED
            if (hasCameraPermission) {
                isInitializingCamera = true

                autoFitSurfaceView.post {
                    initializeCamera()
                }
            }

        }

        Log.d("CameraFragment", "startScanning")
    }

    /**
     * Clearing shouldInitialize stops a later texture availability from reopening the camera.
     * Errors from close are logged and swallowed, so camera always ends as null.
     */
    fun stopScanning() {
        shouldInitialize = false

        Log.d("CameraFragment", "stopScanning")

        try {
            camera?.close()
        } catch (exc: Throwable) {
            Log.e(TAG, "Error closing camera", exc)
        }

        camera = null
    }

    /**
     * Does nothing until initializeCamera has chosen outputFrameSize, even though
     * configureTransform itself needs only previewStreamSize.
     */
    private fun updateSurfaceViewSize() {
        if (outputFrameSize == null) {
            return
        }

        val viewFinderWidth: Float = autoFitSurfaceView.width.toFloat()
        val viewFinderHeight: Float = autoFitSurfaceView.height.toFloat()

        configureTransform(autoFitSurfaceView, viewFinderWidth, viewFinderHeight)
    }

    /**
     * Maps a rect in output-frame pixels to view pixels using one uniform scale plus a vertical
     * centring offset. It returns null while detached or before a frame size exists.
     */
    fun convertOutputRectToViewRect(barcodeRectF: RectF): RectF? {
        val activity = activity ?: return null

        val outputFrameSizeLocal = outputFrameSize ?: return null

        val screenRotationIndex = activity.windowManager.defaultDisplay.rotation

        val viewRect: RectF
        // Rotation values 0 and 2 are ROTATION_0 and ROTATION_180. In these the frame's height
        // spans the view's width, so x is scaled against the frame height. Example: a 640x480
        // frame in a 1080x1920 view gives scale 2.25 and scaled length 1440. yOffset is then
        // (1440-1920)/2 = -240, so top 100 maps to 225+240 = 465.
        if (screenRotationIndex == 0 || screenRotationIndex == 2) {
            val horizontalScaleAmount = autoFitSurfaceView.width.toFloat() / outputFrameSizeLocal.height
            val scaledLeft = barcodeRectF.left * horizontalScaleAmount // calculate positions
            val scaledWidth = barcodeRectF.width() * horizontalScaleAmount // calculate size
            val scaledHeight = barcodeRectF.height() * horizontalScaleAmount // calculate size
            // This offset could be negative because the scaled frame may be smaller than the view.
            val yOffset = (
                (outputFrameSizeLocal.width * horizontalScaleAmount) - autoFitSurfaceView.height
                ) / 2f
            val scaledTop = barcodeRectF.top * horizontalScaleAmount - yOffset // calculate position

            viewRect = RectF(scaledLeft, scaledTop, scaledLeft + scaledWidth, scaledTop + scaledHeight)
        } else {
            // For 90 and 270 degrees the frame's width spans the view's width, with the same
            // vertical centring as above.
            val horizontalScaleAmount = autoFitSurfaceView.width.toFloat() / outputFrameSizeLocal.width
            val scaledLeft = barcodeRectF.left * horizontalScaleAmount // calculate positions
            val scaledWidth = barcodeRectF.width() * horizontalScaleAmount // calculate size
            val scaledHeight = barcodeRectF.height() * horizontalScaleAmount // calculate size
            // This offset could be negative because the scaled frame may be smaller than the view.
            val yOffset = (
                (outputFrameSizeLocal.height * horizontalScaleAmount) - autoFitSurfaceView.height
                ) / 2f
            val scaledTop = barcodeRectF.top * horizontalScaleAmount - yOffset // calculate position

            viewRect = RectF(scaledLeft, scaledTop, scaledLeft + scaledWidth, scaledTop + scaledHeight)
        }

        return viewRect
    }

    /**
     * Runs on the main dispatcher in lifecycleScope, so it is cancelled with the fragment's
     * lifecycle. Its steps run in order: open the device, choose the frame size, build the reader,
     * create the session, then start the repeating request. Any missing piece ends it early while
     * leaving the device open.
     */
    private fun initializeCamera(): Job = lifecycleScope.launch(Dispatchers.Main) {

        val cameraId = preferredCameraId ?: return@launch

        // Open the selected camera
        try {
            // If opening fails camera keeps its previous value and the null check below
            // ends the launch.
            camera = openCamera(cameraManager, cameraId, cameraHandler)
        } catch (exc: Exception) {
            exc.printStackTrace()
        }

        val device = camera ?: return@launch

        // Non-null here because cameraId was non-null.
        val characteristics = characteristics!!
        val map = characteristics.get<StreamConfigurationMap>(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        )!!

        // Candidates are sizes the camera can deliver in YUV_420_888, the format the ImageReader
        // below uses.
        val sizes = map.getOutputSizes(ImageFormat.YUV_420_888)

        // Same exact-match walk as for the preview size: the first target size supported in YUV
        // wins, and a miss resets the value to null.
        targetSizes?.let { optionalSizes ->
            for (optionalSize in optionalSizes) {
                outputFrameSize =  sizes.firstOrNull { candidateSize ->
                    candidateSize.width == optionalSize.width && candidateSize.height == optionalSize.height
                }
                if (outputFrameSize != null) {
                    break
                }
            }
        }
        // Example with targetPixels 200000 and a 1280x720 preview (ratio 1.778): 640x480 is
        // skipped for its ratio, and 640x360 (error 30400) beats 320x180 (error 142400). With no
        // preview size the wanted ratio is 1.0, so only square sizes qualify. If nothing is within
        // 0.01, outputFrameSize stays null and the launch ends below.
        if (outputFrameSize == null) {
            // Pick the size closest to targetPixels with the preview's aspect ratio
            var closestError: Int = Int.MAX_VALUE

            val previewDesiredAspectRatio = previewStreamSize?.let {
                it.width.toFloat() / it.height
            } ?: 1.0f

            for (candidateSize in sizes) {
                val sizeError = targetPixels - (candidateSize.width * candidateSize.height)
                val absError = abs(sizeError)

                val candidateAspectRatio = candidateSize.width.toFloat() / candidateSize.height

                val expectedDelta = 0.01

                if (kotlin.math.abs(previewDesiredAspectRatio - candidateAspectRatio) < expectedDelta) {
                    if (absError < closestError) {
                        outputFrameSize = candidateSize
                        closestError = absError
                    }
                }
            }
        }

        // The old reader is closed before a new one replaces it. At most 3 images can be held at
        // once, counting the ones still held by decoders.
        outputFrameSize?.let { frameSize ->
            if (this@CameraFragment::previewImageReader.isInitialized) previewImageReader.close()
            previewImageReader = ImageReader.newInstance(frameSize.width, frameSize.height, ImageFormat.YUV_420_888, 3)
            // Runs on imageReaderHandler, so frameCounter and every decoder call are handled on
            // that thread.
            previewImageReader.setOnImageAvailableListener({ reader ->
                frameCounter += 1

                // The image must be closed unless a decoder takes it
                val image = try {
                    // acquireLatestImage discards older queued frames. It throws
                    // IllegalStateException when the maximum number of images is already acquired,
                    // and that frame is then skipped.
                    reader.acquireLatestImage()
                } catch (_: IllegalStateException) {
                    null
                }

                if (image != null) {
                    var isAccepted = false

                    // Alternate the decoder order every frame
                    val decoders = if (frameCounter % 2 == 0) {
                        decoders
                    } else {
                        decoders.reversed()
                    }

                    for (decoder in decoders) {
                        // After one decoder accepts, the remaining ones are skipped but the loop
                        // still runs to its end.
                        if (isAccepted) {
                            continue
                        }

                        // Recomputed for each call from the current display rotation and the
                        // sensor orientation, always as a back-facing camera; requireActivity
                        // throws if the fragment has been detached.
                        isAccepted = decoder.onImageAvailable(
                            image,
                            getRotationCompensation(
                                manager = cameraManager,
                                cameraId = cameraId,
                                activity = requireActivity(),
                                isFrontFacing = false
                            )
                        )
                    }

                    // An unaccepted frame must be closed here, or it keeps one of the reader's 3
                    // image slots.
                    if (!isAccepted) {
                        image.close()
                    }
                }
            }, imageReaderHandler)
        }

        // No YUV size matched, or the preview Surface was destroyed while the camera was opening.
        if (outputFrameSize == null) return@launch
        val previewSurface = autoFitSurfaceViewSurface ?: return@launch

        val targets = mutableListOf(previewSurface)
        targets.add(previewImageReader.surface)

        // The device may have closed or failed between opening and this point.
        if (!cameraIsOpen) {
            return@launch
        }
        // Suspends until the session is configured. A configuration failure is logged and ends the
        // start, with the device left open.
        session = try {
            createCaptureSession(device, targets, cameraHandler)
        } catch (exc: Exception) {
            Log.e(TAG, "Error creating capture session", exc)
            return@launch
        }

        // The preview surface may have been destroyed while the session was being created
        if (autoFitSurfaceViewSurface == null) {
            return@launch
        }

        // Checked again because closing or an error can arrive while the session was being
        // created.
        if (!cameraIsOpen) {
            return@launch
        }

        // Sends the capture request as frequently as possible until the session is torn down or
        // session.stopRepeating() is called
        viewFinderSurfaceCaptureRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            // Both surfaces are targets, so decoders receive frames at the preview rate.
            autoFitSurfaceViewSurface?.let {
                addTarget(it)
            }

            addTarget(previewImageReader.surface)
        }
        // No capture callback is attached; the session's internal work uses cameraHandler.
        session.setRepeatingRequest(viewFinderSurfaceCaptureRequest.build(), null, cameraHandler)

        // Also cleared when the launch completes, early returns included.
        isInitializingCamera = false
    }.also { job -> job.invokeOnCompletion { isInitializingCamera = false } }

    /**
     * Sets a transform on the `TextureView` so the camera preview is shown upright and scaled
     * for the current display rotation.
     *
     * @param view The `TextureView` showing the preview
     * @param viewWidth The width of `TextureView`
     * @param viewHeight The height of `TextureView`
     * @see TextureView
     *
     * @see CameraCharacteristics
     */
    private fun configureTransform(view: TextureView, viewWidth: Float, viewHeight: Float) {
        // Example in ROTATION_0: a 1080x1920 view gives screenRatio 0.5625, and a 1280x720 preview
        // gives a 720x1280 previewRect and widthFactor 0.5625. That selects the else branch, whose
        // scale is min(1920/1280, 1080/720) = 1.5.
        val previewRect: RectF

        val previewSize = previewStreamSize ?: return

        val defaultDisplay = view.display
        // Without a display (view not attached) no transform is applied.
        val rotation = defaultDisplay?.rotation ?: return

        val finderMatrix = Matrix()
        val finderRectF = RectF(
            0f,
            0f,
            viewWidth,
            viewHeight
        )
        // Width and height are swapped, because the stream size is given in the sensor's landscape
        // orientation while the unrotated display is portrait.
        previewRect = RectF(
            0f, 0f,
            previewSize.height.toFloat(),
            previewSize.width.toFloat()
        )

        val centerX = finderRectF.centerX()
        val centerY = finderRectF.centerY()

        val screenRatio = viewWidth / viewHeight
        val widthFactor = previewRect.width() / previewRect.height()

        when (rotation) {
            Surface.ROTATION_0 -> {
                previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY())

                // The rect-to-rect mapping turns the view bounds into a preview-sized rect centred
                // in the view, so the stretched texture regains the buffer's proportions. The
                // scale is then applied about the centre.
                finderMatrix.setRectToRect(finderRectF, previewRect, Matrix.ScaleToFit.FILL)
                // A view wider than the preview takes the larger ratio and fills the view,
                // cropping top and bottom; a taller view takes the smaller ratio.
                if (screenRatio > widthFactor) {
                    // The view is wider than the preview's aspect ratio
                    val fillScale = max(
                        viewHeight / previewSize.width,
                        viewWidth / previewSize.height
                    )
                    finderMatrix.postScale(fillScale, fillScale, centerX, centerY)
                } else {
                    // Otherwise, the view container is more vertical than the desired aspect ratio.
                    val fillScale = min(
                        viewHeight / previewSize.width,
                        viewWidth / previewSize.height
                    )
                    finderMatrix.postScale(fillScale, fillScale, centerX, centerY)
                }
            }
            Surface.ROTATION_180 -> {
                previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY())

                finderMatrix.setRectToRect(finderRectF, previewRect, Matrix.ScaleToFit.FILL)

                // Upside down always takes the larger ratio, then turns the image 180 degrees
                // about the centre.
                val fillScale = max(
                    viewHeight / previewSize.width,
                    viewWidth / previewSize.height
                )
                finderMatrix.postScale(fillScale, fillScale, centerX, centerY)
                finderMatrix.postRotate(180f, centerX, centerY)
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY())

                finderMatrix.setRectToRect(finderRectF, previewRect, Matrix.ScaleToFit.FILL)

                // In landscape the buffer's width lies along the view's width, so that one ratio
                // sets the scale.
                val horizontalAspectScale = viewWidth / previewSize.width

                finderMatrix.postScale(
                    horizontalAspectScale,
                    horizontalAspectScale,
                    centerX,
                    centerY
                )
                // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives 90, undoing the
                // display rotation.
                finderMatrix.postRotate(90f * (rotation - 2), centerX, centerY)
            }
        }

        // Saved before it is applied, so subclasses read the matrix that is on screen.
        previewToSurfaceViewMatrix = finderMatrix
        autoFitSurfaceView.setTransform(finderMatrix)
    }

    /** Opens the camera and returns the opened device (as the result of the suspend coroutine) */
    @SuppressLint("MissingPemission")
    private suspend fun openCamera(manager: CameraManager, cameraId: String, handler: Handler? = null): CameraDevice =
        suspendCancellableCoroutine { cont ->
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                // The flag is set before resuming, so initializeCamera sees an open device when it
                // continues.
                override fun onOpened(device: CameraDevice) {
                    cameraIsOpen = true

                    cont.resume(device)
                }

                override fun onDisconnected(device: CameraDevice) {
                    cameraIsOpen = false

                    Log.w(TAG, "Camera $cameraId has been disconnected")
                    // Loss of the camera ends the hosting activity.
                    requireActivity().finish()
                }

                // onError can also arrive after the device opened and the continuation already
                // resumed. The isActive check keeps it from being resumed twice, while
                // cameraIsOpen still turns false so that initializeCamera stops.
                override fun onError(device: CameraDevice, error: Int) {
                    cameraIsOpen = false

                    val msg = when (error) {
                        CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
                        CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
                        CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
                        CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
                        CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                        else -> "Unknown"
                    }
                    val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
                    Log.e(TAG, exc.message, exc)
                    if (cont.isActive) cont.resumeWithException(exc)
                }

                // A close from stopScanning or onStop clears the flag here, which stops an
                // initializeCamera that is still running at its next check.
                override fun onClosed(camera: CameraDevice) {
                    super.onClosed(camera)

                    cameraIsOpen = false
                }

            }, handler)
        }

    @Throws(CameraAccessException::class)
    private fun setFocusArea() {
        if (!this::viewFinderSurfaceCaptureRequest.isInitialized
            || !this::session.isInitialized
            || preferredCameraId == null
            || mManualFocusEngaged
            || camera == null
        ) {
            return
        }

        characteristics?.let { cameraProperties ->
            val sensorArraySize = cameraProperties.get<Rect>(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return@let

            // Focus on the centre of the sensor
            val x = (sensorArraySize.width() / 2)
            val y = (sensorArraySize.height() / 2)

            val halfTouchWidth = 150
            val halfTouchHeight = 150
            val focusAreaTouch = MeteringRectangle(
                max(x - halfTouchWidth, 0),
                max(y - halfTouchHeight, 0),
                halfTouchWidth * 2,
                halfTouchHeight * 2,
                MeteringRectangle.METERING_WEIGHT_MAX - 1
            )

            val focusCallback = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {
                    super.onCaptureCompleted(session, request, result)
                    mManualFocusEngaged = false

                    if (request.tag == FOCUS_TAG) {
                        // Reset the focus trigger and resume the repeating preview
                        viewFinderSurfaceCaptureRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
                        viewFinderSurfaceCaptureRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
                        viewFinderSurfaceCaptureRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, null)
                        try {
                            session.setRepeatingRequest(viewFinderSurfaceCaptureRequest.build(), null, cameraHandler)
                        } catch (_: CameraAccessException) {
                        }
                    }
                }

                override fun onCaptureFailed(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    failure: CaptureFailure
                ) {
                    super.onCaptureFailed(session, request, failure)
                    mManualFocusEngaged = false
                }
            }

            viewFinderSurfaceCaptureRequest.let { captureRequest ->
                session.stopRepeating()

                captureRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
                captureRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                session.capture(captureRequest.build(), focusCallback, cameraHandler)

                if (isMeteringAreaAESupported()) {
                    captureRequest.set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(focusAreaTouch))
                }
                if (isMeteringAreaAFSupported()) {
                    captureRequest.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(focusAreaTouch))
                    captureRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
                }

                captureRequest.setTag(FOCUS_TAG) // recognized in the callback to resume the preview
                session.capture(captureRequest.build(), focusCallback, cameraHandler)
                mManualFocusEngaged = true
            }
        }
    }

    private fun isMeteringAreaAFSupported(): Boolean {
        characteristics?.let { cameraProperties ->
            val maxAfRegions = cameraProperties.get<Int>(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: return false
            return maxAfRegions >= 1
        }
        return false
    }


    private fun isMeteringAreaAESupported(): Boolean {
        characteristics?.let { cameraProperties ->
            val maxAeRegions = cameraProperties.get<Int>(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: return false
            return maxAeRegions >= 1
        }
        return false
    }

    /**
     * Reacts only when the bounds actually change, and does nothing until an output frame size
     * exists.
     */
    private val onLayoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                updateSurfaceViewSize()
            }
        }
    }

    /** Creates a [CameraCaptureSession] and returns the configured session (as the result of the suspend coroutine) */
    private suspend fun createCaptureSession(
        device: CameraDevice,
        targets: List<Surface>,
        handler: Handler? = null
    ): CameraCaptureSession = suspendCoroutine { cont ->

        // Create a capture session using the predefined targets; this also involves defining the
        // session state callback to be notified of when the session is ready
        device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {

            // suspendCoroutine is not cancellable, so the caller waits for one of these two
            // callbacks even if its coroutine has been cancelled.
            override fun onConfigured(session: CameraCaptureSession) = cont.resume(session)

            // The exception reaches initializeCamera, which logs it and ends the start.
            override fun onConfigureFailed(session: CameraCaptureSession) {
                val exc = RuntimeException("Camera ${device.id} session configuration failed")
                Log.e(TAG, exc.message, exc)
                cont.resumeWithException(exc)
            }
        }, handler)
    }

    /**
     * Unlike stopScanning this keeps shouldInitialize, so the next startScanning or a newly
     * created preview Surface can reopen the camera.
     */
    override fun onStop() {
        super.onStop()
        try {
            camera?.close()
        } catch (exc: Throwable) {
            Log.e(TAG, "Error closing camera", exc)
        }

        camera = null
    }

    /**
     * quitSafely lets messages already queued on each looper run before the thread ends; nothing
     * here stops them being used later.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Terminate background thread
        cameraThread.quitSafely()

        // Image Reader thread
        imageReaderThread.quitSafely()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Undoes the screen-on flag and the layout listener added in onViewCreated.
        val window = activity?.window
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        view?.removeOnLayoutChangeListener(onLayoutChangeListener)
    }

    fun pauseDecoding() {}

    fun requestFocus() {}

    fun resumeDecoding() {}

    companion object {
        /** Maximum number of images that will be held in the reader's buffer */
        private const val IMAGE_BUFFER_SIZE: Int = 3

        /** Maximum time allowed to wait for the result of an image capture */
        private const val IMAGE_CAPTURE_TIMEOUT_MILLIS: Long = 5000

        /**
         * Computes how far a camera frame must be rotated to appear upright for the current
         * display rotation.
         *
         * @param manager The camera manager used to read the sensor orientation
         * @param cameraId The id of the camera
         * @param activity The activity whose display rotation is used
         * @param isFrontFacing Whether the camera faces the user
         * @return The computed rotation in degrees.
         */
        private fun getRotationCompensation(
            manager: CameraManager,
            cameraId: String,
            activity: Activity,
            isFrontFacing: Boolean
        ): Int {
            // Get the device's current rotation relative to its "native" orientation.
            // Then, from the ORIENTATIONS table, look up the angle the image must be
            // rotated to compensate for the device's rotation.
            val deviceRotation = activity.windowManager.defaultDisplay.rotation
            // Maps the display rotation constant to degrees.
            val rotationCompensation = ORIENTATIONS.get(deviceRotation)

            // Get the device's sensor orientation.
            val sensorOrientation = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION)!!

            // Example: a sensor mounted at 90 with the display at ROTATION_90 gives
            // (90-90+360)%360 = 0 for a back camera and (90+90)%360 = 180 for a front one. At
            // ROTATION_0 a back camera gives 90.
            return if (isFrontFacing) {
                (sensorOrientation + rotationCompensation) % 360
            } else { // back-facing
                (sensorOrientation - rotationCompensation + 360) % 360
            }
        }

        /** Helper class used as a data holder for each selectable camera format item */
        private data class FormatItem(val title: String, val cameraId: String, val format: Int, val cameraOrientation: Int)

        /** Holds a captured image together with its metadata, orientation and format */
        data class CombinedCaptureResult(
            val image: Image,
            val metadata: CaptureResult,
            val orientation: Int,
            val format: Int
        ) : Closeable {
            /**
             * Closing the result releases its Image, so it can be used with use {}.
             */
            override fun close() = image.close()
        }

        private const val FOCUS_TAG = "FOCUS_TAG"

        /**
         * Keys are the Surface rotation constants 0 to 3; getRotationCompensation reads degrees
         * from it.
         */
        private val ORIENTATIONS = SparseIntArray().apply {
            append(Surface.ROTATION_0, 0)
            append(Surface.ROTATION_90, 90)
            append(Surface.ROTATION_180, 180)
            append(Surface.ROTATION_270, 270)
        }

        private val TAG = CameraFragment::class.java.simpleName

        /** Helper function used to convert a lens orientation enum into a human-readable string */
        private fun lensOrientationString(value: Int) = when (value) {
            CameraCharacteristics.LENS_FACING_BACK -> "Back"
            CameraCharacteristics.LENS_FACING_FRONT -> "Front"
            CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
            else -> "Unknown"
        }

        /** Creates a [File] named with the current date and time */
        private fun createFile(context: Context, extension: String): File {
            val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
            return File(context.filesDir, "IMG_${sdf.format(Date())}.$extension")
        }

        /**
         * Lists the output formats of all backward compatible cameras, back-facing cameras first,
         * then front-facing ones.
         */
        private fun enumerateCameras(manager: CameraManager): List<FormatItem> {
            // Returns an empty list when no camera qualifies, which leaves preferredCameraId null.
            val availableCameras: MutableList<FormatItem> = mutableListOf()

            // A camera whose capabilities are missing is left out.
            val allCameras = manager.cameraIdList.filter {
                // Get characteristics for the current camera
                val characteristics = manager.getCameraCharacteristics(it)
                val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)

                // Return cameras that support backwards compatible mode
                capabilities?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) ?: false
            }

            // Each camera adds one JPEG entry, plus RAW and DEPTH entries when both the capability
            // and the output format are present, so one id can appear up to three times.
            // cameraOrientation receives the LENS_FACING value, which the sort below compares.
            allCameras.forEach { id ->
                val characteristics = manager.getCameraCharacteristics(id)
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)!!
                val orientation = lensOrientationString(lensFacing)

                // Query the available capabilities and output formats
                val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!!

                val outputFormats = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                    .outputFormats

                // JPEG is listed for every camera without checking
                val jpegTitle = "$orientation JPEG ($id)"
                availableCameras.add(FormatItem(jpegTitle, id, ImageFormat.JPEG, lensFacing))

                // Return cameras that support RAW capability
                if (capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW) &&
                    outputFormats.contains(ImageFormat.RAW_SENSOR)) {
                    val rawTitle = "$orientation RAW ($id)"
                    availableCameras.add(FormatItem(rawTitle, id, ImageFormat.RAW_SENSOR, lensFacing))
                }

                // Return cameras that support JPEG DEPTH capability
                if (capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT) &&
                    outputFormats.contains(ImageFormat.DEPTH_JPEG)) {
                    val depthTitle = "$orientation DEPTH ($id)"
                    availableCameras.add(FormatItem(depthTitle, id, ImageFormat.DEPTH_JPEG, lensFacing))
                }
            }

            val sortedCameras = mutableListOf<FormatItem>()

            // Only back- and front-facing entries are kept, back first and each group in its
            // original order, so external cameras are dropped.
            val backCameras = availableCameras.filter {
                it.cameraOrientation == CameraMetadata.LENS_FACING_BACK
            }
            sortedCameras.addAll(backCameras)

            val frontCameras = availableCameras.filter {
                it.cameraOrientation == CameraMetadata.LENS_FACING_FRONT
            }
            sortedCameras.addAll(frontCameras)

            return sortedCameras
        }

    }
}
