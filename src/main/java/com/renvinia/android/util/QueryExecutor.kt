package com.renvinia.android.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Every request of the app goes through the one OkHttp client held here. The XML queries to the
 * servers are sent as a POST form with the field "xml": mangledQuery sends the query in the
 * CLZStringMangler text form, executeQuery sends it as it is. The reply is read as XML and handed
 * to a ResponseParser.
 *
 * The servers are the ".example" URLs named in the code. When the system property
 * [SERVER_URL_PROPERTY] holds a base URL (e.g. "http://127.0.0.1:8080"), every request to an
 * ".example" host goes to that base URL instead, with the original host as the first path segment:
 * "https://validate.service.example/mobile/app" becomes "http://127.0.0.1:8080/validate.service.example/mobile/app".
 */
object QueryExecutor {

    private const val LOG = "QueryExecutor"

    const val SERVER_URL_PROPERTY = "app.server.url"

    private const val FORM_FIELD_XML = "xml"

    private const val ACCOUNT_URL = "https://validate.service.example/mobile/app"

    /**
     * Set when a server answers with code 401 (not logged in / wrong password). Logging out clears it.
     */
    @Volatile
    @get:JvmName("didEncounterInvalidPasswordValue")
    var didEncounterInvalidPassword: Boolean = false

    fun getDidEncounterInvalidPassword(): Boolean = didEncounterInvalidPassword

    @get:JvmName("okHttpClientValue")
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(ServerUrlInterceptor())
        .build()

    fun getOkHttpClient(): OkHttpClient = okHttpClient

    enum class QueryType {
        GET, POST
    }

    interface ResponseParser : CLZResponse.ResponseParser<CLZResponse>

    /**
     * Result of executeQuery for callers that want the reply text and its parsed response.
     */
    interface QueryExecutorCallback {
        fun didExecuteQuery(resultXML: String, response: CLZResponse)
    }

    interface ResponseCallback {
        fun callback(responseXml: String?, response: CLZResponse)
    }

    /**
     * An image sent along with a query as a multipart file part.
     */
    class ImageUpload(val data: ByteArray, val mimeType: String?, val fieldName: String, val fileName: String)

    private class ServerUrlInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val baseUrl = System.getProperty(SERVER_URL_PROPERTY)
            val url = request.url
            if (baseUrl.isNullOrEmpty() || !url.host.endsWith(".example")) {
                return chain.proceed(request)
            }
            val newUrl = baseUrl.toHttpUrl().newBuilder()
                .addPathSegment(url.host)
                .addEncodedPathSegments(url.encodedPath.removePrefix("/"))
                .encodedQuery(url.encodedQuery)
                .build()
            return chain.proceed(request.newBuilder().url(newUrl).build())
        }
    }

    /**
     * Sends the query mangled, on the IO dispatcher. userAgent names the app to the server; the
     * stored access token, when there is one, goes along as a bearer token.
     */
    suspend fun mangledQuery(
        context: Context,
        userAgent: String?,
        prefs: Prefs,
        urlString: String,
        query: String,
        parser: CLZResponse.ResponseParser<CLZResponse>,
        imageUpload: ImageUpload? = null
    ): CLZResponse = withContext(Dispatchers.IO) {
        querySynchronously(context, userAgent, prefs, urlString, query, parser, imageUpload)
    }

    /**
     * mangledQuery in the calling thread.
     */
    @JvmStatic
    @JvmOverloads
    fun querySynchronously(
        context: Context,
        userAgent: String?,
        prefs: Prefs,
        urlString: String,
        query: String,
        parser: CLZResponse.ResponseParser<CLZResponse>,
        imageUpload: ImageUpload? = null
    ): CLZResponse {
        val mangled = CLZStringMangler.mangledString(query)
            ?: return CLZResponse.genericErrorResponse("Could not prepare the query")

        val builder = Request.Builder().url(urlString).post(requestBody(mangled, imageUpload))
        if (!userAgent.isNullOrEmpty()) {
            builder.header("User-Agent", userAgent)
        }
        val accessToken = prefs.getAccessToken()
        if (accessToken.isNotEmpty()) {
            builder.header("Authorization", "Bearer $accessToken")
        }
        return execute(builder.build(), parser).second
    }

    /**
     * Sends the query as it is. With inBackground the request runs on its own thread and the
     * callback comes on the main thread; otherwise both happen in the calling thread.
     */
    @JvmStatic
    fun executeQuery(
        context: Context,
        urlString: String,
        query: String,
        queryType: QueryType,
        inBackground: Boolean,
        parser: CLZResponse.ResponseParser<CLZResponse>,
        callback: QueryExecutorCallback
    ) {
        runQuery(urlString, query, queryType, inBackground, parser) { xml, response ->
            callback.didExecuteQuery(xml ?: "", response)
        }
    }

    @JvmStatic
    fun executeQuery(
        context: Context,
        urlString: String,
        query: String,
        queryType: QueryType,
        inBackground: Boolean,
        parser: CLZResponse.ResponseParser<CLZResponse>,
        callback: ResponseCallback
    ) {
        runQuery(urlString, query, queryType, inBackground, parser) { xml, response ->
            callback.callback(xml, response)
        }
    }

    private fun runQuery(
        urlString: String,
        query: String,
        queryType: QueryType,
        inBackground: Boolean,
        parser: CLZResponse.ResponseParser<CLZResponse>,
        done: (String?, CLZResponse) -> Unit
    ) {
        val request = when (queryType) {
            QueryType.POST -> Request.Builder().url(urlString).post(requestBody(query, null)).build()
            QueryType.GET -> Request.Builder()
                .url(urlString.toHttpUrl().newBuilder().addQueryParameter(FORM_FIELD_XML, query).build())
                .build()
        }

        if (inBackground) {
            val mainHandler = Handler(Looper.getMainLooper())
            Thread {
                val (xml, response) = execute(request, parser)
                mainHandler.post { done(xml, response) }
            }.start()
        } else {
            val (xml, response) = execute(request, parser)
            done(xml, response)
        }
    }

    /**
     * Tells the server that the user logs out, handing it the access token to drop.
     */
    suspend fun logOut(context: Context, userAgent: String?, accessToken: String): CLZResponse = withContext(Dispatchers.IO) {
        val vars = XMLQueryBuilder.XMLQueryBuilderVars(
            "logout",
            userAgent ?: "",
            ContextUtils.threeNumberAppVersionString(context),
            ContextUtils.getDeviceSizeForContext(context).xmlString
        )
        val builder = Request.Builder()
            .url(ACCOUNT_URL)
            .post(requestBody(XMLQueryBuilder(vars).queryString(), null))
        if (!userAgent.isNullOrEmpty()) {
            builder.header("User-Agent", userAgent)
        }
        if (accessToken.isNotEmpty()) {
            builder.header("Authorization", "Bearer $accessToken")
        }
        val response = execute(builder.build(), CLZResponse.DefaultParser()).second
        didEncounterInvalidPassword = false
        response
    }

    /**
     * A dialog that shows the server's error message, or null for a response that is no error.
     */
    @JvmStatic
    fun getNewGenericErrorDialogForResponse(response: CLZResponse): ThreeButtonDialogFragment? {
        if (!response.isError) {
            return null
        }
        val message = if (response.responseMessage.isNullOrEmpty()) {
            "An unknown error occurred (code ${response.responseCode})."
        } else {
            response.responseMessage
        }
        return ThreeButtonDialogFragment.newInstance("Error", message)
    }

    private fun requestBody(xml: String, imageUpload: ImageUpload?): RequestBody {
        if (imageUpload == null) {
            return FormBody.Builder().add(FORM_FIELD_XML, xml).build()
        }
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(FORM_FIELD_XML, xml)
            .addFormDataPart(
                imageUpload.fieldName,
                imageUpload.fileName,
                imageUpload.data.toRequestBody(imageUpload.mimeType?.toMediaTypeOrNull())
            )
            .build()
    }

    /**
     * Runs the request and parses the reply. A failed connection gives an error response with the
     * exception's message and no reply text.
     */
    private fun execute(request: Request, parser: CLZResponse.ResponseParser<CLZResponse>): Pair<String?, CLZResponse> {
        val xml = try {
            okHttpClient.newCall(request).execute().use { response -> response.body?.string() ?: "" }
        } catch (e: IOException) {
            Log.d(LOG, "Query failed: " + request.url, e)
            return Pair(null, CLZResponse(e))
        }

        val clzResponse = parser.getResponseFromXml(xml)
        if (clzResponse.responseCode == 401) {
            didEncounterInvalidPassword = true
        }
        return Pair(xml, clzResponse)
    }
}
