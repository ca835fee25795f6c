/*
 * Saves a downloaded profile into a profile folder under the app cache directory, and wipes that
 * cache directory recursively. writeResponseBodyToDisk names the target from
 * OVPNFileResponse.profileName, refuses paths resolving outside the folder, then streams the body
 * in 4 KB chunks; failures come back as false. deleteFiles hands the cache directory to deleteDir,
 * which removes children before their parent.
 */
package com.velnenia.util

import android.content.Context
import com.velnenia.util.Constants.BASE_FOLDER_NAME
import com.velnenia.webservice.response.OVPNFileResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody

class FileUtil {

    companion object {
        @JvmStatic
        fun writeResponseBodyToDisk(body: ResponseBody, file: OVPNFileResponse, context: Context): Boolean {
            try {
                val baseFolder = context.cacheDir.toString() + File.separator + BASE_FOLDER_NAME
                val folder = File(baseFolder)
                if (!folder.exists()) {
                    folder.mkdir()
                }
                val filePath = baseFolder + File.separator + file.profileName
                val profileFile = File(filePath)
                // Canonical paths resolve .. segments, so a profileName of ../x becomes
                // cacheDir/x, which lacks the profile/ prefix and returns false before any file is
                // opened.
                if (!profileFile.canonicalPath.startsWith(folder.canonicalPath + File.separator)) {
                    return false
                }

                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null

                try {
                    val buffer = ByteArray(4096)

                    inputStream = body.byteStream()
                    outputStream = FileOutputStream(profileFile)

                    while (true) {
                        val read = inputStream.read(buffer)

                        if (read == -1) {
                            break
                        }

                        outputStream.write(buffer, 0, read)
                    }

                    outputStream.flush()

                    return true
                } catch (e: IOException) {
                    return false
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }
            } catch (e: IOException) {
                return false
            }

        }

        @JvmStatic
        fun deleteFiles(context: Context): Boolean {
            val dir = context.cacheDir
            // The cache directory itself is deleted too, not only its contents; a null cacheDir
            // counts as success.
            return dir?.let { deleteDir(it) } ?: true

        }

        // Deletes a file, or a directory together with everything inside it.
        private fun deleteDir(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    // Stops at the first child that cannot be deleted, and deletions already done
                    // stay done.
                    if (!success) {
                        return false
                    }
                }
                return dir.delete()
            } else return if (dir != null && dir.isFile) {
                dir.delete()
            } else {
                // A null path, or one that is neither a directory nor a file, yields false.
                false
            }
        }

    }

}
