package com.renvinia.android.interf;

/**
 * Told when a screen part starts and stops loading, so the host can show a loading indicator.
 */
public interface LoadingListener {
    void shouldShowLoading();
    void shouldHideLoading();
}
