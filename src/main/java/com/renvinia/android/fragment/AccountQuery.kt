package com.renvinia.android.fragment

import android.content.Context
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.renvinia.android.util.XMLQueryBuilder
import com.renvinia.android.util.setAccessToken
import com.renvinia.android.util.setRefreshToken
import kotlinx.coroutines.suspendCancellableCoroutine
import org.apache.commons.lang3.StringEscapeUtils
import kotlin.coroutines.resume

/**
 * The sign-in service's requests (log in, sign up), sent through QueryExecutor to the account
 * server that also takes the logout. The query is the app's usual XML with the action in the meta
 * section and the fields in the data section; the reply is a response element (iserror, code,
 * message) that on success also holds the account's accesstoken and refreshtoken.
 */
internal object AccountQuery {
    private const val ACCOUNT_URL = "https://validate.service.example/mobile/app"

    suspend fun logIn(context: Context, appName: String?, userName: String, password: String): CLZResponse =
        query(context, appName, "login",
            "<username>" + StringEscapeUtils.escapeXml10(userName) + "</username>" +
                "<password>" + StringEscapeUtils.escapeXml10(password) + "</password>")

    suspend fun signUp(context: Context, appName: String?, email: String): CLZResponse =
        query(context, appName, "signup", "<email>" + StringEscapeUtils.escapeXml10(email) + "</email>")

    /**
     * After a successful login or sign-up the account is the one in use: its name and tokens are
     * stored, so later requests go out as this user.
     */
    fun storeLogin(prefs: Prefs, userName: String, response: CLZResponse) {
        val root = VTDHelp.navigatorInRootForXMLString(response.result)
        var accessToken = ""
        var refreshToken = ""
        if (root != null) {
            accessToken = VTDHelp.textForTag(root, "accesstoken") ?: ""
            refreshToken = VTDHelp.textForTag(root, "refreshtoken") ?: ""
        }
        prefs.clzUserName = userName
        prefs.setAccessToken(accessToken)
        prefs.setRefreshToken(refreshToken)
        QueryExecutor.didEncounterInvalidPassword = false
    }

    private suspend fun query(context: Context, appName: String?, action: String, data: String): CLZResponse {
        val vars = XMLQueryBuilder.XMLQueryBuilderVars(
            action,
            appName ?: "",
            ContextUtils.threeNumberAppVersionString(context),
            ContextUtils.getDeviceSizeForContext(context).xmlString
        )
        val builder = XMLQueryBuilder(vars)
        builder.appendToDataSection(data)

        return suspendCancellableCoroutine { continuation ->
            QueryExecutor.executeQuery(
                context, ACCOUNT_URL, builder.queryString(), QueryExecutor.QueryType.POST, true,
                CLZResponse.DefaultParser(),
                object : QueryExecutor.ResponseCallback {
                    override fun callback(responseXml: String?, response: CLZResponse) {
                        if (continuation.isActive) {
                            continuation.resume(response)
                        }
                    }
                })
        }
    }
}
