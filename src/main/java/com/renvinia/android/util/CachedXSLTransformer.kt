/*
 * Compiles the XSL stylesheet at the path a subclass supplies into one Transformer, caches it in a
 * volatile field and uses it to turn XML strings into transformed text. The transformer is built
 * on demand by transformXML on the calling thread, or ahead of time by preloadInBackground on an
 * AsyncTask. The shared mIsPreloading flag makes a caller that arrives during a preload wait
 * instead of compiling its own copy. invalidateCachedXSL rebuilds the transformer synchronously.
 * Errors are printed rather than thrown, and a failed build leaves the field null.
 */
package com.renvinia.android.util

import android.os.AsyncTask
import android.util.Log
import com.renvinia.android.AppConstants
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.StringWriter
import javax.xml.transform.ErrorListener
import javax.xml.transform.Source
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.URIResolver
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource

abstract class CachedXSLTransformer(val prefs: Prefs, val appConstants: AppConstants, val filePathHelper: FilePathHelper) {
  @Volatile
  private var mIsPreloading = false
  @Volatile
  private var mTransformer: Transformer? = null

  fun transformXML(xmlString: String): String {
    if (mTransformer == null) {
      if (!mIsPreloading) {
        // Compiles here only when no preload is running; otherwise the loop below waits for the
        // background build.
        initTransformer()
      }

      // While a background preload runs, the caller polls every 100 ms, and the loop exits once
      // the transformer has been assigned or the preload has ended.
      while (mTransformer == null && mIsPreloading) {
        try {
          Log.d(LOG, "Waiting for XSL transformer")
          Thread.sleep(100)
        } catch (e: InterruptedException) {
          e.printStackTrace()
          Thread.currentThread().interrupt()
          break
        }

      }
    }

    // With no transformer, for example after a configuration error or an interrupted wait, the
    // result is an empty string.
    val transformer = mTransformer ?: return ""

    val inputStream = ByteArrayInputStream(xmlString.toByteArray(Charsets.UTF_8))

    val source = StreamSource(inputStream)
    val stringWriter = StringWriter()
    val result = StreamResult(stringWriter)

    val now = System.currentTimeMillis()
    try {
      // A failed transform is only printed, so the caller gets whatever output reached the buffer,
      // possibly nothing.
      transformer.transform(source, result)
    } catch (e: TransformerException) {
      e.printStackTrace()
    }

    Log.d(LOG, "XSL Transformed in " + (System.currentTimeMillis() - now) + "ms")

    return stringWriter.buffer.toString()
  }

  private fun initTransformer() {
    val now = System.currentTimeMillis()

    val templatePathString = xslPathString
    val templateFile = File(templatePathString)
    var templateInputStream: FileInputStream? = null
    try {
      templateInputStream = FileInputStream(templateFile)
    } catch (e: FileNotFoundException) {
      Log.d(LOG, "Templates not found")
      e.printStackTrace()
    }

    val templateSource = StreamSource(templateInputStream)

    try {
      val transformerFactory = TransformerFactory.newInstance()
      transformerFactory.setURIResolver(JSUriResolver(filePathHelper))
      mTransformer = transformerFactory.newTransformer(templateSource)
      mTransformer?.errorListener = object : ErrorListener {
        @Throws(TransformerException::class)
        override fun warning(exception: TransformerException) {
          exception.printStackTrace()
        }

        @Throws(TransformerException::class)
        override fun error(exception: TransformerException) {
          exception.printStackTrace()
        }

        @Throws(TransformerException::class)
        override fun fatalError(exception: TransformerException) {
          exception.printStackTrace()
        }
      }
    } catch (e: TransformerConfigurationException) {
      e.printStackTrace()
    } finally {
      // Closed whether or not compilation succeeded.
      templateInputStream?.close()
    }

    Log.d(LOG, "XSL Transformer created in " + (System.currentTimeMillis() - now) + "ms")
  }

  fun preloadInBackground() {
    // Does nothing while a transformer is cached or a preload is running. Setting the flag before
    // execute lets an immediate transformXML call wait instead of compiling.
    if (mTransformer == null && !mIsPreloading) {
      mIsPreloading = true
      PreloadAsyncTask().execute()
    }
  }

  abstract val xslPathString: String

  abstract fun upgradeTemplates()

  fun invalidateCachedXSL() {
    mTransformer = null
    // If compilation fails, the field stays null and the next transformXML call tries again.
    initTransformer()
  }

  class JSUriResolver(val filePathHelper: FilePathHelper) : URIResolver {
    override fun resolve(href: String, base: String?): Source? {
      try {
        // The href is appended to templatesPath as is and base is ignored, so "a.xsl" with "/t/"
        // opens "/t/a.xsl".
        val file = File(filePathHelper.templatesPath + href)
        val inputStream = FileInputStream(file)
        return StreamSource(inputStream)
      } catch (e: Exception) {
        e.printStackTrace()
      }

      return null
    }
  }

  private inner class PreloadAsyncTask : AsyncTask<Void, Void, Void>() {
    override fun onPreExecute() {
      Log.d(LOG, "Preloading XSL transformer")
    }

    override fun doInBackground(vararg params: Void?): Void? {
      initTransformer()
      return null
    }

    override fun onPostExecute(aVoid: Void?) {
      Log.d(LOG, "XSL transformer preloaded")
      mIsPreloading = false
    }
  }

  companion object {
    private val LOG = CachedXSLTransformer::class.java.simpleName
  }

}
