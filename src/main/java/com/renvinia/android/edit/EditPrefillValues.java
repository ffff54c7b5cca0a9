package com.renvinia.android.edit;

import java.io.Serializable;

/**
 * Base of the values passed into an edit screen (as an intent extra) to prefill its fields; each
 * app's subclass holds its own values.
 */
public abstract class EditPrefillValues implements Serializable {
}
