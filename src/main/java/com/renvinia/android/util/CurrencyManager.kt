/*
 * Holds a currency list parsed from an XML file on disk. init seeds that file from a raw resource
 * when it is missing and parses it. If the file was just seeded or is at least a day old, init
 * then downloads a fresh copy from currencyListUrl, overwrites the file and parses it again.
 * Lookups by code fall back to the list's USD entry, or to a built-in USD currency when the list
 * has none.
 */
package com.renvinia.android.util

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.apache.commons.io.IOUtils

abstract class CurrencyManager(val context: Context, val prefs: Prefs) {

  var currencyList = listOf<CLZCurrency>()
    private set

  val defaultCurrency: CLZCurrency
    get() = currencyList.firstOrNull { it.currencyCode == "USD" } ?: CLZCurrency(1, "USD", "$")

  abstract val currencyListXmlResourceId: Int

  abstract val currencyListXmlPath: String

  abstract val currencyListUrl: String

  suspend fun init() {
    withContext(Dispatchers.IO) {
      val xmlFile = File(currencyListXmlPath)
      val isFirstCopy = if (!xmlFile.exists()) {
        var inputStream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null
        try {
          inputStream = context.applicationContext.resources.openRawResource(currencyListXmlResourceId)
          fileOutputStream = FileOutputStream(xmlFile)

          val buffer = ByteArray(1024)
          var size = inputStream.read(buffer)
          while (size > 0) {
            fileOutputStream.write(buffer, 0, size)
            size = inputStream.read(buffer)
          }

          fileOutputStream.close()
          inputStream.close()
        } catch (e: Exception) {
          e.printStackTrace()
        } finally {
          IOUtils.closeQuietly(inputStream)
          IOUtils.closeQuietly(fileOutputStream)
        }
        true
      } else {
        false
      }

      currencyList = parseFile(xmlFile)

      val lastModified = xmlFile.lastModified()
      val now = System.currentTimeMillis()
      // isFirstCopy forces the download because a just-written file has a fresh lastModified.
      // Otherwise a file modified 25 hours ago (90,000,000 ms, above 86,400,000) is refreshed and
      // one from 23 hours ago is not.
      if (isFirstCopy || now - lastModified >= NR_OF_MILLISECS_IN_A_DAY) {

        val request = Request.Builder()
          .url(currencyListUrl)
          .build()

        var xmlString = ""
        try {
          val response = QueryExecutor.okHttpClient.newCall(request).execute()

          // A failed status or missing body gives an empty string, which the check below treats
          // like a network error, so the file and list stay as they are.
          xmlString = if (response.isSuccessful) response.body?.string() ?: "" else ""

          response.close()
        } catch (e: IOException) {
          e.printStackTrace()
          return@withContext
        }


        if (xmlString.isEmpty()) {
          return@withContext
        }


        var fileWriter: BufferedWriter? = null

        try {
          fileWriter = BufferedWriter(FileWriter(xmlFile))
          fileWriter.write(xmlString)
          fileWriter.close()

          // The list is replaced only after the write completes, so a failed write keeps the list
          // parsed earlier.
          currencyList = parseFile(xmlFile)

        } catch (e: IOException) {
          e.printStackTrace()
        } finally {
          IOUtils.closeQuietly(fileWriter)
        }
      }
    }
  }

  private fun parseFile(xmlFile: File): List<CLZCurrency> {
    // Entries are read from the first "currency" element through its siblings, with missing text
    // fields as empty strings. If no navigator is available, the result is an empty list.
    rootBookMarkForXmlFile(xmlFile)?.nav?.let { vn ->
      val list = arrayListOf<CLZCurrency>()

      if (vn.toFC("currency")) {
        do {
          val currency = CLZCurrency(
            vn.intForTag("clzcurrencyid"),
            vn.textForTag("displayname") ?: "",
            vn.textForTag("symbol") ?: ""
          )
          list.add(currency)

        } while (vn.toNextSibling())
      }

      return list

    } ?: kotlin.run {
      return emptyList()
    }
  }

  fun getCurrencyForCode(currencyCode: String?): CLZCurrency {
    // A null or unknown code gives defaultCurrency.
    return currencyList.firstOrNull { it.currencyCode == currencyCode } ?: defaultCurrency
  }

  companion object {
    const val NR_OF_MILLISECS_IN_A_DAY: Long = 1000 * 60 * 60 * 24
  }

}
