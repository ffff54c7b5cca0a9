/*
 * Runs a sync query and delivers its result through mainThreadHandler, so the supplied callback
 * runs on that handler's thread whichever thread getResultXML reports on. Every result is posted,
 * errors included, and the XML passed on may be null.
 */
package com.renvinia.android.service

import android.content.Context
import android.os.Handler
import com.renvinia.android.util.CLZResponse

class ResultXmlTask(
    private val context: Context,
    private val queryXml: String,
    private val parameters: CloudV2SyncService.SyncParameters,
    private val mainThreadHandler: Handler,
    private val callback: CloudV2SyncService.SyncQueryCallback
) : Runnable {
    override fun run() {
        CloudV2SyncService.getResultXML(
            context,
            queryXml,
            parameters,
            object : CloudV2SyncService.SyncQueryCallback {
                override fun callback(resultXML: String?, syncResponse: CLZResponse) {
                    mainThreadHandler.post(object : Runnable {
                        override fun run() {
                            callback.callback(resultXML, syncResponse)
                        }
                    })
                }
            })
    }
}
