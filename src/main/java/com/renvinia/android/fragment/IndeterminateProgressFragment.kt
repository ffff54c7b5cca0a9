package com.renvinia.android.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.renvinia.R

/**
 * Progress dialog without a known end: a spinner with a message. Title, message and cancelable
 * live in the arguments, so a recreated dialog shows the same. When cancelable, back or an outside
 * touch cancels it and the cancel listener is told.
 */
class IndeterminateProgressFragment : RoboORMSherlockDialogFragment() {
    fun interface OnCancelListener {
        fun onProgressFragmentCancel(progressFragment: IndeterminateProgressFragment)
    }

    /**
     * Kept in a field, not in the arguments: after recreation it is null until set again.
     */
    var onCancelListener: OnCancelListener? = null

    private var messageTextView: TextView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = requireArguments().getString(ARG_TITLE)
        val message = requireArguments().getString(ARG_MESSAGE)
        val cancelable = requireArguments().getBoolean(ARG_CANCELABLE)

        val dialogLayout = requireActivity().layoutInflater.inflate(R.layout.dialog_indeterminate_progress, null) as LinearLayout
        messageTextView = dialogLayout.findViewById(R.id.progress_message)
        messageTextView?.text = message
        messageTextView?.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogLayout)
        if (!title.isNullOrEmpty()) {
            builder.setTitle(title)
        }

        isCancelable = cancelable
        builder.setCancelable(cancelable)

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(cancelable)
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener?.onProgressFragmentCancel(this)
    }

    /**
     * Stored in the arguments too, so a dialog created later shows the latest message.
     */
    fun setMessage(message: String?) {
        requireArguments().putString(ARG_MESSAGE, message)
        messageTextView?.text = message
        messageTextView?.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_MESSAGE = "ARG_MESSAGE"
        private const val ARG_CANCELABLE = "ARG_CANCELABLE"

        @JvmStatic
        fun newInstance(title: String?, message: String?, cancelable: Boolean, listener: OnCancelListener?): IndeterminateProgressFragment {
            val fragment = IndeterminateProgressFragment()
            fragment.onCancelListener = listener
            val bundle = Bundle()
            bundle.putString(ARG_TITLE, title)
            bundle.putString(ARG_MESSAGE, message)
            bundle.putBoolean(ARG_CANCELABLE, cancelable)
            fragment.arguments = bundle
            return fragment
        }
    }
}
