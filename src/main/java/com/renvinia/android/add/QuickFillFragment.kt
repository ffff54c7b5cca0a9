/*
 * Base dialog fragment for the quick-fill form shown before auto-adding items; subclasses supply
 * the form views, its size, texts and the collected data. onCreate copies field defaults into the
 * prefill settings once, guarded by a prefs flag. onViewCreated finds the shared views, lets the
 * subclass build its views, inserts them, loads initial values, wires the add button to the
 * external listener and registers for EventBus events, which onDestroyView undoes. When shown as a
 * dialog, its window is resized on resume and on configuration change, and form values are saved
 * to prefs on pause and before each add.
 */
package com.renvinia.android.add

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.renvinia.R
import com.renvinia.android.edit.LookUpItemPickerListener
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.android.util.Prefs
import com.google.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class QuickFillFragment : RoboORMSherlockDialogFragment(), LookUpItemPickerListener {

  /**
   * Holds the one-time copy flag, the always-show setting and the add collection status read by
   * this fragment.
   */
  @Inject private lateinit var prefs: Prefs

  private val eventBus = EventBus.getDefault()

  private lateinit var contentFrameLayout: FrameLayout

  private lateinit var alwaysShowSwitch: SwitchCompat
  private lateinit var alwaysShowTextView: TextView
  private lateinit var toolBar: Toolbar
  private lateinit var addButton: AddAutoAddButton

  /**
   * Sentinel size meaning 99% of the current screen, tested before the dp branch in
   * setDialogSizeForConfig.
   */
  protected val ALMOST_FULL_SCREEN = -10

  var listener: QuickFillFragmentListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The flag is set before copying, so the copy is attempted at most once even if it fails.
    if (!prefs.getDidCopyFieldDefaultsToPrefill()) {
      prefs.setDidCopyFieldDefaultsToPrefill(true)
      copyFieldDefaultsToPrefill()
    }
  }

  override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
    return layoutInflater.inflate(R.layout.fragment_quickfill, viewGroup, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    contentFrameLayout = view.findViewById(R.id.root_framelayout) as FrameLayout

    toolBar = view.findViewById(R.id.toolbar) as Toolbar
    toolBar.setTitle(getToolBarTitle())
    // Shown as a dialog it dismisses itself; embedded with no dialog, it passes back navigation to
    // the activity.
    toolBar.setNavigationOnClickListener {
      dialog?.let {
        dismiss()
      } ?: run {
        getActivity()?.onBackPressed()
      }
    }

    alwaysShowSwitch = view.findViewById(R.id.alwaysShowSwitch) as SwitchCompat
    alwaysShowTextView = view.findViewById(R.id.alwaysShowTextView) as TextView
    alwaysShowTextView.setText(getAlwaysShowText())

    addButton = view.findViewById(R.id.addAutoAddButton) as AddAutoAddButton

    // Subclass views are initialised first, then the hierarchy is built and added, and only then
    // are initial values loaded into it.
    initializeViewsWith(view.getContext())

    val viewHierarchy = getViewHierarchyWith(view.getContext())
    contentFrameLayout.addView(viewHierarchy)

    setInitialValues()

    addButton.addButtonListener = (object : AddAutoAddButton.AddAutoAddButtonInterface {

      override fun addButtonPushed(button: AddAutoAddButton) {
        // Values are persisted before the data is collected and handed to the listener.
        saveQuickFillValues()

        listener?.onAddButtonPushed(this@QuickFillFragment, addButton.collectionStatus, getQuickFillData())
      }

      override fun addButtonOptionButtonPushed() {
        listener?.shouldShowAddAutoCollectionStatusDialogFragment(this@QuickFillFragment, addButton)
      }
    })

    addButton.collectionStatus = prefs.addAutoCollectionStatus
    updateAddButtonText()

    // Registered here and unregistered in onDestroyView, so events are received only while the
    // view exists.
    eventBus.register(this)
  }

  override fun onDestroyView() {
    super.onDestroyView()

    eventBus.unregister(this)
  }

  open fun setInitialValues() {
    alwaysShowSwitch.setChecked(prefs.getAlwaysShowPreFill())
  }

  override fun onResume() {
    super.onResume()

    val configuration = getResources().getConfiguration()
    setDialogSizeForConfig(configuration)
  }

  override fun onPause() {
    super.onPause()

    saveQuickFillValues()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    setDialogSizeForConfig(newConfig)
  }

  open protected fun updateAddButtonText() {
    // The button text is built for a count of one item under the current collection status.
    addButton.setButtonText(AddAutoAddButton.getDefaultAddAutoButtonStringFor(1, addButton.collectionStatus))
    addButton.setEnabled(true)
  }

  @Subscribe
  open fun onEvent(event: AddAutoAddButton.ChangeAddModeEvent) {
    // The status is re-read from prefs, not taken from the event.
    addButton.collectionStatus = prefs.getAddAutoCollectionStatus()
    updateAddButtonText()
  }

  private fun setDialogSizeForConfig(configuration: Configuration) {
    // With no dialog, as when embedded, the window size is left alone.
    if (getDialog() != null) {
      var width: Int
      var height: Int

      val layoutParams = WindowManager.LayoutParams()
      val window = getDialog()!!.getWindow()!!
      layoutParams.copyFrom(window.getAttributes())

      val desiredDialogWidthDP = desiredDialogWidthDP()
      // A width of ALMOST_FULL_SCREEN uses 99% of the screen; above 1 it is treated as dp and
      // capped at that 99% (400dp at density 2 gives 800px, capped to 712 on a 720px-wide screen);
      // 1 or less is passed through as a raw layout value such as MATCH_PARENT or WRAP_CONTENT.
      if (desiredDialogWidthDP == ALMOST_FULL_SCREEN) {
        width = getCurrentAlmostFullScreenWidth(configuration)
      } else if (desiredDialogWidthDP > 1) {
        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredDialogWidthDP.toFloat(), resources.displayMetrics).toInt()
        if (width > getCurrentAlmostFullScreenWidth(configuration)) {
          width = getCurrentAlmostFullScreenWidth(configuration)
        }
      } else {
        width = desiredDialogWidthDP
      }

      val desiredDialogHeightDP = desiredDialogHeightDP()
      if (desiredDialogHeightDP == ALMOST_FULL_SCREEN) {
        height = getCurrentAlmostFullScreenHeight(configuration)
      } else if (desiredDialogHeightDP > 1) {
        // Height follows the same three cases as width.
        height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredDialogHeightDP().toFloat(), resources.displayMetrics).toInt()
        if (height > getCurrentAlmostFullScreenHeight(configuration)) {
          height = getCurrentAlmostFullScreenHeight(configuration)
        }
      } else {
        height = desiredDialogHeightDP
      }

      layoutParams.width = width
      layoutParams.height = height
      window.setAttributes(layoutParams)
    }
  }

  protected abstract fun desiredDialogWidthDP(): Int

  protected abstract fun desiredDialogHeightDP(): Int

  abstract fun getViewHierarchyWith(context: Context): View

  abstract fun getQuickFillData(): QuickFillData

  abstract fun getToolBarTitle(): String

  abstract fun getAlwaysShowText(): String

  /**
   * The screen width in dp is converted to pixels, then scaled by 0.99 and truncated, so 1000px
   * gives 990.
   */
  private fun getCurrentAlmostFullScreenWidth(configuration: Configuration): Int {
    val configWidthInPhysicalPixels = OptionalFullscreenDialogFragment.convertDpToPixel(configuration.screenWidthDp.toFloat(), context).toInt()
    return (configWidthInPhysicalPixels * 0.99).toInt()
  }

  private fun getCurrentAlmostFullScreenHeight(configuration: Configuration): Int {
    val configHeightInPhysicalPixels = OptionalFullscreenDialogFragment.convertDpToPixel(configuration.screenHeightDp.toFloat(), context).toInt()
    return (configHeightInPhysicalPixels * 0.99).toInt()
  }

  /**
   * Called from onPause and before each add; subclasses can override it to save their own fields
   * as well.
   */
  open fun saveQuickFillValues() {
    prefs.setAlwaysShowPreFill(alwaysShowSwitch.isChecked())
  }

  override fun popUpFragment(fragment: RoboORMSherlockDialogFragment, tag: String) {
    // Uses the child fragment manager so the picker belongs to this fragment rather than to the
    // activity.
    fragment.show(childFragmentManager, tag)
  }

  abstract fun copyFieldDefaultsToPrefill()

  abstract fun initializeViewsWith(context: Context)

  /**
   * Implemented by the host to receive the add action with the chosen collection status and data,
   * and requests to show the collection-status picker.
   */
  interface QuickFillFragmentListener {
    fun onAddButtonPushed(fragment: QuickFillFragment, collectionStatus: CollectionStatus, data: QuickFillData)

    fun shouldShowAddAutoCollectionStatusDialogFragment(fragment: QuickFillFragment, button: View)
  }
}
