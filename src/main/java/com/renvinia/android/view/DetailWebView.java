package com.renvinia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvinia.R;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.AppConstants;
import com.renvinia.android.CLZApplication;
import com.renvinia.android.Template;
import com.renvinia.android.database.Database;
import com.renvinia.android.entity.Collectible;
import com.renvinia.android.iap.IapHelper;
import com.renvinia.android.roboguice.AppThemeProvider;
import com.renvinia.android.util.ConnectivityTester;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.MainTemplateXSLTransformer;
import com.renvinia.android.util.Prefs;

public class DetailWebView extends WebView
{

	private static final String LOG                    = DetailWebView.class.getSimpleName();

	/**
	 * When true, onPageFinished adds 58px of bottom padding to the page body through JavaScript.
	 */
	private boolean            mAddBottomPaddingInHtml;
	private Collectible        mCollectible;
	/**
	 * Decides both the showedit value in the metadata and the editbutton value in the generated
	 * XML.
	 */
	private boolean            mIncludeEditButton;

	/**
	 * True from a non-null setCollectible until didStopLoading runs.
	 */
	private boolean            mIsLoading         = false;

	private MainTemplateXSLTransformer mCachedXSLTransformer;
	private OnLinkClickListener        mOnLinkClickListener;
	private OnDetailWebViewLoadListener          mOnDetailWebViewLoadListener;
	private OnYoutubeFullscreenListener          mYoutubeFullscreenListener;
	private XmlBuilderExtraOptions               mXmlBuilderExtraOptions;

	private IapHelper mIapHelper;
	private Database mDatabase;
	private FilePathHelper mFilePathHelper;
	private AppConstants mAppConstants;
	private ConnectivityTester mConnectivityTester;
	private Prefs mPrefs;

	/**
	 * Set just before the HTML is handed to the WebView; didStopLoading logs the time elapsed
	 * since then.
	 */
	private long mTime;

	/**
	 * Only one transform task is kept; each new non-null setCollectible cancels the previous one.
	 */
	private AsyncTask  mXSLTask;
	/**
	 * Base URL for loaded HTML, set on each non-null setCollectible; relative template paths
	 * resolve against it.
	 */
	private String mTemplateBaseUrl;

	public void setYoutubeFullscreenListener(OnYoutubeFullscreenListener youtubeFullscreenListener) {
		this.mYoutubeFullscreenListener = youtubeFullscreenListener;
	}

	public void setXmlBuilderExtraOptions(XmlBuilderExtraOptions xmlBuilderExtraOptions) {
		this.mXmlBuilderExtraOptions = xmlBuilderExtraOptions;
	}

	public DetailWebView(Context context)
	{
		super(context);
		init();
	}

	public DetailWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DetailWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor calls this after super(...). The services come from the application
	 * instance, which must exist before the view is created. setCollectible relies on
	 * mFilePathHelper being set here.
	 */
	public void init()
	{
		mDatabase = CLZApplication.Companion.getInstance().getDatabase();
		mFilePathHelper = CLZApplication.Companion.getInstance().getFilePathHelper();
		mAppConstants = CLZApplication.Companion.getInstance().getAppConstants();
		mCachedXSLTransformer = CLZApplication.Companion.getInstance().getMainTemplateXSLTransformer();
		mPrefs = CLZApplication.Companion.getInstance().getPrefs();
		mIapHelper = CLZApplication.Companion.getInstance().getIapHelper();

		mConnectivityTester = new ConnectivityTester(getContext());

		// otherwise it is white
		this.setBackgroundColor(0);

		setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Log.d(LOG, "Onclick!");
			}
		});

		setOnTouchListener(new android.view.View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				WebView wv = (WebView)v;

				HitTestResult testResult = wv.getHitTestResult();
				if (testResult != null) {
					testResult.getExtra();
					if (testResult.getExtra() != null) {
						if (testResult.getExtra().contains("/files/images/large/")) {

						}
					}
				}

				// let it handle the touch ...
				return false;
			}
		});

		setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Passing true also removes disk-cached files, so resources are fetched again on
				// the next load.
				view.clearCache(true);

				if (mAddBottomPaddingInHtml) {
					// Runs after the page finishes because the script needs document.body to
					// exist.
					view.loadUrl("javascript:(function(){ document.body.style.paddingBottom = '58px'})();");
				}
			}

			// Navigation is handed to the link listener instead of loading in place
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (mOnLinkClickListener != null) {
					mOnLinkClickListener.onLinkClicked(DetailWebView.this, url);
				}

				// Returning true stops the WebView from loading the URL itself, even when no
				// listener is set; in that case a tap does nothing.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Log.e(LOG, view.toString() + " " + description);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url)
			{
				if (!mConnectivityTester.isConnected()) {
					url.toLowerCase().startsWith("http");
				}

				// Returning null lets the WebView load every request itself; no response is
				// substituted.
				return null;
			}

			@Override
			public void onLoadResource(WebView view, String url)
			{

			}
		});

		// Field initializers run after super(...) and before init(), so webChromeClient is already
		// assigned here.
		setWebChromeClient(webChromeClient);

		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setAllowFileAccess(true);
		getSettings().setSupportZoom(false);
	}

	public void setAddBottomPaddingInHtml(boolean addBottomPaddingInHtml)
	{
		this.mAddBottomPaddingInHtml = addBottomPaddingInHtml;
	}

	/**
	 * Hands full-screen video views and their callback to the listener, which shows the view and
	 * can use the callback to leave full screen.
	 */
	private WebChromeClient webChromeClient = new WebChromeClient()
	{
		private CustomViewCallback mCallback;
		private View mView;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			this.mView = view;
			this.mCallback = callback;

			if (mYoutubeFullscreenListener != null) {
				mYoutubeFullscreenListener.onYoutubeFullscreen(view, callback);
			}
		}

		@Override
		public void onHideCustomView()
		{
			if (mYoutubeFullscreenListener != null) {
				mYoutubeFullscreenListener.onYoutubeClose();
			}
		}
	};

	public Collectible getCollectible()
	{
		return mCollectible;
	}

	public void setCollectible(Collectible collectible)
	{
		if (collectible == mCollectible) {
			Log.d(LOG, "Possible double load of same collectible!");
		}

		// A null collectible clears the view. Any pending task is cancelled through stopLoading,
		// which reports load done only if a task was pending. An empty page is then loaded with
		// the last base URL, which is null if no item was ever set.
		if (collectible == null) {
			stopLoading();
			mCollectible = collectible;

			loadDataWithBaseURL(mTemplateBaseUrl, "", "text/html", null, null);
		} else {
			mTemplateBaseUrl = "file://" + mFilePathHelper.getTemplatesPath();

			// super.stopLoading halts only the WebView's own page load. The old task is cancelled
			// below without calling didStopLoading, so the listener gets onWebViewLoadStart again
			// with no done for the replaced load.
			super.stopLoading();
			mIsLoading = true;
			if (mOnDetailWebViewLoadListener != null) {
				mOnDetailWebViewLoadListener.onWebViewLoadStart(this);
			}
			mCollectible = collectible;
			if (mXSLTask != null) {
				mXSLTask.cancel(true);
			}

			// execute runs onPreExecute on this thread right away; the task receives mCollectible
			// as params[0].
			mXSLTask = new XSLTask().execute(mCollectible);
		}
	}

	public boolean isLoading()
	{
		return mIsLoading;
	}

	/**
	 * Reports load done only when a task was still pending. onPostExecute clears mXSLTask before
	 * its own didStopLoading, so a finished load is not reported twice.
	 */
	@Override
	public void stopLoading()
	{
		if (mXSLTask != null) {
			mXSLTask.cancel(true);
			mXSLTask = null;
			didStopLoading();
		}

		super.stopLoading();
	}

	private void didStopLoading()
	{
		Log.d(LOG, "Webview html loaded in " + (System.currentTimeMillis() - mTime) + "ms");

		mIsLoading = false;
		if (mOnDetailWebViewLoadListener != null) {
			mOnDetailWebViewLoadListener.onWebViewLoadDone(this);
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	/**
	 * doInBackground builds the HTML off the main thread; onPostExecute loads it on the main
	 * thread.
	 */
	class XSLTask extends AsyncTask<Collectible, Void, String>
	{

		boolean mIsConnected;

		public XSLTask()
		{
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Connectivity is sampled once, on the main thread, before the background work; it
			// sets allowonlinelinks in the XML.
			mIsConnected = mConnectivityTester.isConnected();
		}

		@Override
		protected String doInBackground(Collectible... params)
		{
			// The template is read once, so the XSL and CSS names written below come from the same
			// template.
			Template template = mPrefs.getTemplate();

			long startTime = System.currentTimeMillis();

			// A cancelled task returns null at each of these checks, which sit between the
			// database read, the XML build and the transform.
			if (isCancelled())
				return null;

			Collectible collectible = params[0];
			try {
				// Reloads the item by id to get current data; if this throws, the object that was
				// passed in is used instead.
				collectible = mDatabase.getCollectible(collectible.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (collectible == null) {
				// When no item is found, the task returns an empty string, which loads a blank
				// page.
				return "";
			}

			if (isCancelled())
				return null;

			// Document shape: a root element named by getCollectibleTemplateInfoString. It holds
			// the metadata, localized strings, template metadata, the edit and online-link flags,
			// and a list element containing the item.
			XMLStringBuilder b = new XMLStringBuilder();
			b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			b.append("<?xml-stylesheet type=\"text/xsl\" href=\"" + template.getXSLFileName() + "\"?>");
			b.append("<" + mAppConstants.getCollectibleTemplateInfoString() + ">");
			b.append("<metadata>");
			b.appendWithTagName("android", "app_os");
			b.appendWithTagName(getResources().getBoolean(R.bool.large_layout) ? "tablet" : "phone", "target_device");

			if (mXmlBuilderExtraOptions != null) {
				mXmlBuilderExtraOptions.appendExtraOptionsToXmlBuilder(b);
			}

			b.appendWithTagName(mPrefs.getCurrentTheme().getThemeTint() == AppThemeProvider.ThemeTint.DARK ? "dark" : "light", "app_skin");
			b.appendWithTagName(template.getXslParameterTemplateName(), "app_template_name");
			b.appendWithTagName(mPrefs.getShowBackdropOnList() ? "list_backdrop" : "", "list_backdrop");
			b.append("<stylesheet>" + template.getCSSFileName() + "</stylesheet>");
			b.append("<baseurl>file://");
			b.append(mFilePathHelper.getTemplatesPath());
			b.append("</baseurl>");
			b.append(mIncludeEditButton ? "<showedit>true</showedit>" : "<showedit>false</showedit>");
			b.append("</metadata>");
			b.append(mAppConstants.getLocalizedTemplateXML());
			b.append(mAppConstants.getTemplateMetadataXML());

			b.append(mIncludeEditButton ? "<editbutton>true</editbutton>" : "<editbutton>false</editbutton>");
			b.append(mIsConnected ? "<allowonlinelinks>true</allowonlinelinks>" : "<allowonlinelinks>false</allowonlinelinks>");

			b.append("<" + mAppConstants.getCollectibleTemplateListString() + ">");

			// The item writes its own fields into the builder, using the prefs, the license from
			// IapHelper and the file paths.
			collectible.toTemplateXML(b, mPrefs, mIapHelper.getLicense(), mFilePathHelper);

			b.append("</" + mAppConstants.getCollectibleTemplateListString() + ">");
			b.append("</" + mAppConstants.getCollectibleTemplateInfoString() + ">");

			String xml = b.toString();
			if (isCancelled())
				return null;

			String html = mCachedXSLTransformer.transformXML(xml);
			Log.d(LOG, "Background task: " + (System.currentTimeMillis() - startTime) + "ms");
			return html;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Cleared first, so a later stopLoading neither cancels this finished task nor reports
			// done again.
			mXSLTask = null;

			if (isCancelled()) {
				return;
			}

			if (mCollectible != null) {
				Log.d(LOG, mCollectible.getId() + "loaded");
			}

			mTime = System.currentTimeMillis();
			// Loaded against mTemplateBaseUrl so relative stylesheet and image paths resolve in
			// the templates folder.
			loadDataWithBaseURL(mTemplateBaseUrl, result, "text/html", null, null);

			didStopLoading();
		}

	}

	public OnLinkClickListener getOnLinkClickListener()
	{
		return mOnLinkClickListener;
	}

	public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener)
	{
		this.mOnLinkClickListener = onLinkClickListener;
	}

	public OnDetailWebViewLoadListener getOnDetailWebViewLoadListener()
	{
		return mOnDetailWebViewLoadListener;
	}

	public void setOnDetailWebViewLoadListener(OnDetailWebViewLoadListener onDetailWebViewLoadListener)
	{
		this.mOnDetailWebViewLoadListener = onDetailWebViewLoadListener;
	}

	public interface XmlBuilderExtraOptions {
		public void appendExtraOptionsToXmlBuilder(XMLStringBuilder xmlBuilder);
	}

	public static interface OnDetailWebViewLoadListener
	{
		public void onWebViewLoadDone(DetailWebView webView);

		public void onWebViewLoadStart(DetailWebView webView);
	}

	public static interface OnLinkClickListener
	{
		public void onLinkClicked(DetailWebView webView, String link);
	}

	public static interface OnYoutubeFullscreenListener {
		public void onYoutubeFullscreen(View view, WebChromeClient.CustomViewCallback callback);
		public void onYoutubeClose();
	}

	public void stopYoutubePlayback()
	{
		// Calls reloadYoutube() through a javascript: URL; this has an effect only if the loaded
		// page defines that function.
		this.loadUrl("javascript:reloadYoutube()");
	}
}
