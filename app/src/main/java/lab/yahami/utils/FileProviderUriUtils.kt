/*
 * Turns a file into a FileProvider content Uri, sets it with the MIME type on the Intent with a
 * read grant, and returns it.
 */
package lab.yahami.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

class FileProviderUriUtils {
    companion object {
        @JvmStatic
        fun updateIntentWithUriForFile(
            intent: Intent,
            context: Context,
            file: File,
            mimeType: String
        ): Uri {
            val appContext = context.applicationContext
            // Authority is the package name plus ".provider"; files outside that provider's paths
            // make getUriForFile throw.
            val uri =
                FileProvider.getUriForFile(context, "${appContext.packageName}.provider", file)
            with(intent) {
                setDataAndType(uri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            return uri
        }
    }
}
