package com.renvinia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.renvinia.R;
import com.renvinia.android.CLZApplication;
import com.renvinia.android.Template;
import com.renvinia.android.database.PartialResult;
import com.renvinia.android.entity.Collectible;

/**
 * One detail page: a DetailWebView showing a collectible through the current template, with a
 * progress indicator while the page is being built. setCollectible only remembers the collectible;
 * load() builds and shows the page, and the OnLoadListener hears when it is done.
 */
public class DetailFrameLayout extends FrameLayout implements DetailWebView.OnDetailWebViewLoadListener {

    public interface OnLoadListener {
        void onDidLoad(DetailFrameLayout layout);
    }

    private DetailWebView mDetailWebView;
    private View mLoadingView;
    private Collectible mCollectible;
    private OnLoadListener mOnLoadListener;

    public DetailFrameLayout(Context context) {
        super(context);
    }

    public DetailFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDetailWebView = findViewById(R.id.detailframelayout_webview);
        mLoadingView = findViewById(R.id.detail_load);
        mDetailWebView.setOnDetailWebViewLoadListener(this);
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    public void setCollectible(Collectible collectible) {
        mCollectible = collectible;
    }

    /**
     * The list hands over partial results; the page needs the whole collectible from the database.
     */
    public void setCollectible(PartialResult partialResult) {
        setCollectible(partialResult != null ? CLZApplication.getInstance().getDatabase().getCollectible(partialResult) : (Collectible) null);
    }

    /**
     * Builds the page of the current collectible; a null collectible clears the page. The web view
     * renders with the template chosen in the preferences, which callers pass here too.
     */
    public void load(Template template) {
        mDetailWebView.setCollectible(mCollectible);
        if (mCollectible == null && mOnLoadListener != null) {
            mOnLoadListener.onDidLoad(this);
        }
    }

    public void stopLoading() {
        mDetailWebView.stopLoading();
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    public void stopYoutubePlayback() {
        mDetailWebView.stopYoutubePlayback();
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        mOnLoadListener = onLoadListener;
    }

    public void setOnLinkClickListener(DetailWebView.OnLinkClickListener onLinkClickListener) {
        mDetailWebView.setOnLinkClickListener(onLinkClickListener);
    }

    public void setYoutubeFullscreenListener(DetailWebView.OnYoutubeFullscreenListener listener) {
        mDetailWebView.setYoutubeFullscreenListener(listener);
    }

    public void setXmlBuilderExtraOptions(DetailWebView.XmlBuilderExtraOptions xmlBuilderExtraOptions) {
        mDetailWebView.setXmlBuilderExtraOptions(xmlBuilderExtraOptions);
    }

    public void setAddBottomPaddingInHtml(boolean addBottomPaddingInHtml) {
        mDetailWebView.setAddBottomPaddingInHtml(addBottomPaddingInHtml);
    }

    @Override
    public void onWebViewLoadStart(DetailWebView webView) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWebViewLoadDone(DetailWebView webView) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mOnLoadListener != null) {
            mOnLoadListener.onDidLoad(this);
        }
    }
}
