/*
 * Stand-in for Expo file system's download task: the shared OkHttp client, the running call and
 * the file the download goes to.
 */
package expo.modules.filesystem

import okhttp3.Call
import okhttp3.OkHttpClient
import java.io.File

class FileSystemDownloadTask(val file: File) {
    var call: Call? = null

    companion object {
        val client = OkHttpClient()
    }
}
