/*
 * Shows a dialog with a title, secondary title, message and determinate progress bar, with
 * optional cancelling. The initial values travel in the arguments bundle, and each setter writes
 * to that bundle as well as to the views. A dialog rebuilt by onCreateDialog therefore shows the
 * latest values, while views are touched only once dialogCreated is true. Cancelling only notifies
 * onCancelListener, because the dialog itself is made non-cancelable, and messages that arrive in
 * quick bursts are throttled before they reach the screen.
 */
package com.renvinia.android.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.renvinia.R

class DeterminateProgressDialogFragment : RoboORMSherlockDialogFragment() {
    interface OnCancelListener {
        fun onProgressFragmentCancel(fragment: DeterminateProgressDialogFragment)
    }

    var onCancelListener: OnCancelListener? = null
    private lateinit var toolbar: Toolbar
    private lateinit var secondaryTitleTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressMessageTextView: TextView
    private lateinit var cancelButton: Button
    private lateinit var backCancelMessage: TextView
    /**
     * The throttle clock starts when the fragment is built, so a message set within the first 50
     * ms is not displayed.
     */
    private var lastMessageTimeStamp: Long = System.currentTimeMillis()
    private var lastMessage: String? = null
    var dialogCreated: Boolean = false
    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val title = requireArguments().getString(ARG_TOP_TITLE)
        val secondaryTitle = requireArguments().getString(ARG_SECONDARY_TITLE)
        val message = requireArguments().getString(ARG_PROGRESS_MESSAGE)
        val cancelable = requireArguments().getBoolean(ARG_CANCELABLE)
        val progress = requireArguments().getInt(ARG_PROGRESS)
        val maxProgress = requireArguments().getInt(ARG_MAXPROGRESS)
        val dialogLayout = requireActivity().layoutInflater.inflate(R.layout.dialog_progress_determinate, null) as LinearLayout
        toolbar = dialogLayout.findViewById(R.id.toolbar)
        secondaryTitleTextView = dialogLayout.findViewById(R.id.secondaryTitleTextView)
        progressBar = dialogLayout.findViewById(R.id.progressBar)
        progressMessageTextView = dialogLayout.findViewById(R.id.progressMessageTextView)
        cancelButton = dialogLayout.findViewById(R.id.cancelButton)
        backCancelMessage = dialogLayout.findViewById(R.id.backCancelMessageTextView)
        backCancelMessage.visibility = View.GONE
        // On first creation dialogCreated is still false, so this call only stores the value in
        // the arguments; the bar is set directly below.
        setProgress(progress)
        progressBar.max = maxProgress
        progressBar.progress = progress
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogLayout)
        toolbar.title = title
        secondaryTitleTextView.text = secondaryTitle
        progressMessageTextView.text = message
        // A cancelable dialog offers two cancel paths, the visible button and a double back press;
        // otherwise the button is hidden.
        if (cancelable) {
            builder.setOnKeyListener(object : DialogInterface.OnKeyListener {
                private var backPressed: Boolean = false
                override fun onKey(dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent): Boolean {
                    // The first back release shows the hint and consumes the key. The second
                    // release notifies the listener and returns false, so the listener decides
                    // what happens next.
                    if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                        if (!backPressed) {
                            backPressed = true
                            backCancelMessage.visibility = View.VISIBLE
                            return true
                        } else {
                            onCancelListener?.onProgressFragmentCancel(this@DeterminateProgressDialogFragment)
                        }
                    }
                    return false
                }
            })
            cancelButton.setOnClickListener(View.OnClickListener {
                onCancelListener?.onProgressFragmentCancel(this@DeterminateProgressDialogFragment)
            })
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = View.GONE
        }
        // Both the fragment and the dialog are non-cancelable, so back presses and outside touches
        // never dismiss the dialog on their own.
        isCancelable = false
        builder.setCancelable(false)
        dialogCreated = true
        return builder.create()
    }

    fun setMessage(message: String?) {
        lastMessage = message
        val now: Long = System.currentTimeMillis()
        // Only messages more than 50 ms after the last displayed one update the view. For example,
        // with the last display at 0 ms, a message at 30 ms is stored but not shown, and one at 60
        // ms is shown.
        if (now - lastMessageTimeStamp > MINIMUM_MILLISECONDS_BETWEEN_MESSAGES) {
            lastMessageTimeStamp = now
            if (dialogCreated) progressMessageTextView.text = message
        }
        // The arguments always hold the newest message, even when the display was throttled.
        requireArguments().putString(ARG_PROGRESS_MESSAGE, message)
    }

    fun setProgress(progress: Int) {
        requireArguments().putInt(ARG_PROGRESS, progress)
        if (dialogCreated) {
            progressBar.progress = progress
        }
    }

    fun setMaxProgress(max: Int) {
        requireArguments().putInt(ARG_MAXPROGRESS, max)
        if (dialogCreated) {
            progressBar.max = max
        }
    }

    companion object {
        private val LOG: String = DeterminateProgressDialogFragment::class.java.simpleName
        private const val MINIMUM_MILLISECONDS_BETWEEN_MESSAGES: Int = 50
        private const val ARG_TOP_TITLE: String = "ARG_TITLE"
        private const val ARG_SECONDARY_TITLE: String = "ARG_SECONDARY_TITLE"
        private const val ARG_PROGRESS_MESSAGE: String = "ARG_MESSAGE"
        private const val ARG_MAXPROGRESS: String = "ARG_MAXPROGRESS"
        private const val ARG_CANCELABLE: String = "ARG_CANCELABLE"
        private const val ARG_PROGRESS: String = "ARG_PROGRESS"
        @JvmOverloads
        fun newInstance(title: String?, secondaryTitle: String?, message: String?, maxProgress: Int = 0, cancelable: Boolean = false, listener: OnCancelListener? = null): DeterminateProgressDialogFragment {
            val fragment = DeterminateProgressDialogFragment()
            fragment.onCancelListener = listener
            val bundle = Bundle()
            bundle.putString(ARG_TOP_TITLE, title)
            bundle.putString(ARG_SECONDARY_TITLE, secondaryTitle)
            bundle.putString(ARG_PROGRESS_MESSAGE, message)
            // Progress is not stored here, so the Bundle's getInt in onCreateDialog yields 0 until
            // setProgress is called.
            bundle.putInt(ARG_MAXPROGRESS, maxProgress)
            bundle.putBoolean(ARG_CANCELABLE, cancelable)
            fragment.arguments = bundle
            return fragment
        }
    }
}
