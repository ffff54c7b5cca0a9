package com.renvinia.android.util;

/**
 * Long work that can be asked to stop; the work polls isCancelled.
 */
public interface Cancelable {

    void cancel();

    boolean isCancelled();

    void resetCancelled();
}
