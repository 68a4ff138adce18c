/*
 * Reads a JSON file from the app's assets into a UTF-8 string, returning the caller's default when
 * opening or reading fails.
 */
package lab.yahami.igetter.utils

import android.content.Context
import java.io.IOException
import java.io.InputStream

object FileUtil {
    private val TAG = FileUtils::class.java.simpleName
    fun getAssetJsonData(context: Context, filename: String, defaultData: String): String {
        var inputStream: InputStream? = null
        val json: String = try {
            // The filename is given without an extension: ".json" is appended, so
            // "firebase_parsed_pattern" opens firebase_parsed_pattern.json.
            inputStream = context.assets.open("$filename.json")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            String(buffer, charset("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            // The finally block still runs after this return, so the stream is closed.
            return defaultData
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                // Close failures are ignored
            }
        }
        return json
    }

}
