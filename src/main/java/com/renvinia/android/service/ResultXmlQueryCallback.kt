/*
 * Bridges a QueryExecutor result to a SyncQueryCallback, passing the result XML and the response
 * through unchanged.
 */
package com.renvinia.android.service

import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.QueryExecutor

class ResultXmlQueryCallback(private val callback: CloudV2SyncService.SyncQueryCallback) :
    QueryExecutor.QueryExecutorCallback {
    override fun didExecuteQuery(resultXML: String, response: CLZResponse) {
        callback.callback(resultXML, response)
    }
}
