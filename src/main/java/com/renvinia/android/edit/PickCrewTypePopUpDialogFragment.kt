/*
 * Pop-up dialog that lets the user choose one of five crew roles. onCreateView inflates the
 * layout, then onViewCreated finds each role's row, labels its titleTextView with that role's
 * roleName and wires a click that reports the CrewType, together with this fragment, to the
 * listener. The listener is read at click time, so it may be set after the view exists; when it is
 * null a click does nothing. The fragment does not dismiss itself when a role is picked.
 */
package com.renvinia.android.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.renvinia.android.CrewType
import com.renvinia.android.fragment.PopUpDialogFragment
import com.renvinia.javamobile.android.movies.R

class PickCrewTypePopUpDialogFragment : PopUpDialogFragment() {
    interface Listener {
        fun pickCrewTypePopUpDialogFragmentDidPick(f: PickCrewTypePopUpDialogFragment, crewType: CrewType)
    }

    /**
     * Not kept in the fragment's saved state, so after the system re-creates the fragment it stays
     * null until it is set again.
     */
    var listener: Listener? = null
    private lateinit var directorLinearLayout: LinearLayout
    private lateinit var writerLinearLayout: LinearLayout
    private lateinit var producerLinearLayout: LinearLayout
    private lateinit var musicianLinearLayout: LinearLayout
    private lateinit var cinematographerLinearLayout: LinearLayout
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.pick_crewtype_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each row must contain a view with id titleTextView; a missing row or label throws here,
        // because the results are used as non-null.
        directorLinearLayout = view.findViewById(R.id.directorLinearLayout)
        val directorLabelTextView = directorLinearLayout.findViewById<TextView>(R.id.titleTextView)
        directorLabelTextView.text = CrewType.DIRECTOR.roleName
        directorLinearLayout.setOnClickListener(View.OnClickListener {
            // Copied into a local at click time, so the null check and the call use the same
            // reference.
            val listener: Listener? = this@PickCrewTypePopUpDialogFragment.listener
            listener?.pickCrewTypePopUpDialogFragmentDidPick(this@PickCrewTypePopUpDialogFragment, CrewType.DIRECTOR)
        })
        writerLinearLayout = view.findViewById(R.id.writerLinearLayout)
        val writerLabelTextView = writerLinearLayout.findViewById<TextView>(R.id.titleTextView)
        writerLabelTextView.text = CrewType.WRITER.roleName
        writerLinearLayout.setOnClickListener(View.OnClickListener {
            val listener: Listener? = this@PickCrewTypePopUpDialogFragment.listener
            listener?.pickCrewTypePopUpDialogFragmentDidPick(this@PickCrewTypePopUpDialogFragment, CrewType.WRITER)
        })
        producerLinearLayout = view.findViewById(R.id.producerLinearLayout)
        val producerLabelTextView = producerLinearLayout.findViewById<TextView>(R.id.titleTextView)
        producerLabelTextView.text = CrewType.PRODUCER.roleName
        producerLinearLayout.setOnClickListener(View.OnClickListener {
            val listener: Listener? = this@PickCrewTypePopUpDialogFragment.listener
            listener?.pickCrewTypePopUpDialogFragmentDidPick(this@PickCrewTypePopUpDialogFragment, CrewType.PRODUCER)
        })
        musicianLinearLayout = view.findViewById(R.id.musicianLinearLayout)
        val musicianLabelTextView = musicianLinearLayout.findViewById<TextView>(R.id.titleTextView)
        musicianLabelTextView.text = CrewType.MUSICIAN.roleName
        musicianLinearLayout.setOnClickListener(View.OnClickListener {
            val listener: Listener? = this@PickCrewTypePopUpDialogFragment.listener
            listener?.pickCrewTypePopUpDialogFragmentDidPick(this@PickCrewTypePopUpDialogFragment, CrewType.MUSICIAN)
        })
        // Same pattern as the rows above; adding a role needs both a row in pick_crewtype_layout
        // and a matching block here.
        cinematographerLinearLayout = view.findViewById(R.id.cinematographerLinearLayout)
        val cinematographerLabelTextView = cinematographerLinearLayout.findViewById<TextView>(R.id.titleTextView)
        cinematographerLabelTextView.text = CrewType.CINEMATOGRAPHER.roleName
        cinematographerLinearLayout.setOnClickListener(View.OnClickListener {
            val listener: Listener? = this@PickCrewTypePopUpDialogFragment.listener
            listener?.pickCrewTypePopUpDialogFragmentDidPick(this@PickCrewTypePopUpDialogFragment, CrewType.CINEMATOGRAPHER)
        })
    }
}
