/*
 * Fetches a page by HTTP GET on a background thread and extracts a window._sharedData script
 * assignment from its HTML. getHtml starts an HttpGetHtmlAsyncTask, whose doInBackground calls
 * loadUrl to download, close the client and regex-scan the body; onPostExecute only logs the
 * result.
 */
package lab.yahami.downloader.service

import android.os.AsyncTask
import android.util.Log
import java.io.IOException
import java.util.regex.Pattern
import org.apache.http.client.ClientProtocolException
import org.apache.http.client.ResponseHandler
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils

class HttpGetHtml {

    fun getHtml(url: String) {
        // The URL comes from the constructor, so execute passes no parameters.
        val task = HttpGetHtmlAsyncTask(url)
        task.execute()

    }

    class HttpGetHtmlAsyncTask(private val url: String) : AsyncTask<String, Void, String>() {

        /**
         * Errors from loadUrl, including running out of memory on a large body, are printed and
         * become a null result.
         */
        override fun doInBackground(vararg params: String): String? {
            try {
                return loadUrl(url)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(html: String?) {
            Log.i("webview async", "onPostExecute " + html)
        }

        fun loadUrl(url: String): String? {
            val httpGet = HttpGet(url)
            val rh = ResponseHandler<String> { response ->
                val entity = response.entity

                // A response with no body reads as an empty page, so the loop in loadUrl ends.
                if (entity != null) {
                    return@ResponseHandler EntityUtils.toString(entity)
                } else {
                    return@ResponseHandler ""
                }
            }

            val client = DefaultHttpClient()
            var responseBody: String? = null
            // Ends with the first response read (no body reads as ""); stop on a request error
            while (responseBody == null) {
                try {
                    responseBody = client.execute(httpGet, rh)

                } catch (e: ClientProtocolException) {
                    e.printStackTrace()
                    break
                } catch (e: IOException) {
                    e.printStackTrace()
                    break
                }
            }
            // Runs after the loop whether the request succeeded or not.
            client.connectionManager.shutdown()

            Log.i("webview async", responseBody)


            val pattern = Pattern
                    .compile("<script type=\"text/javascript\">window._sharedData(.+?);", Pattern.DOTALL)
            val matcher = pattern.matcher(responseBody!!)

            var result: String? = null
            // Each find overwrites result, so with two matches the second is returned, with none
            // null; the text includes the script tag prefix.
            while (matcher.find()) {
                result = matcher.group()
            }
            return result
        }
    }


}
