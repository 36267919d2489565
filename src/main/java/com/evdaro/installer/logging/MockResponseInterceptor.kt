/*
 * An OkHttp interceptor that picks a branch by how the request URL ends. Requests ending in
 * "token", or matching no branch, go straight to the network. A "register" request is answered
 * from a JSON file in the external Download folder when that file exists. A "status" request has
 * its body written to a file under external storage before it is forwarded.
 */
package com.evdaro.installer.logging

import android.content.Context
import android.os.Environment
import com.evdaro.w.installer.mobileinstaller.LOG_TAG
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class MockResponseInterceptor(private val mContext: Context) :
    Interceptor {
    companion object {
        private val JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url().toString()
        Logger.logDebug("MCM", url)
        val urlString: String = chain.request().url().toString() // request url

        // This matches on the suffix only. For example, ".../auth/token" and ".../gettoken" both
        // match, and query strings would defeat the match.
        if (urlString.endsWith("token")) {

            val response: Response =
                chain.proceed(chain.request())

            return response

        } else if (urlString.endsWith("register")) {
            var response: Response
            try {
                // A local registration file, when present, replaces the server response
                val file = File(
                        Environment.getExternalStorageDirectory().toString()+"/Download/", "global_rest_json.json")
                // When the file is absent, the real server answers the registration.
                if(file.exists()){
                    Logger.logDebug("MCM","Reading Registration from File "+file)
                    val json: String = readStream(FileInputStream(file))
                    // This builds a 200 response without calling chain.proceed, so no network
                    // request is made. The whole JSON is used as both the status message and the
                    // body.
                    response =
                        Response.Builder()
                            .code(200)
                            .message(json)
                            .request(chain.request())
                            .protocol(Protocol.HTTP_1_1)
                            .body(
                                ResponseBody.create(
                                    MediaType.parse("application/json"),
                                    json
                                )
                            )
                            .addHeader("content-type", "application/json")
                            .build()
                    return response
                }else{
                    return chain.proceed(chain.request())
                }

            } catch (e: Exception) {
                // Any failure while reading the file or building the response falls back to the
                // network. The request is sent only once, because the earlier branches return
                // before reaching here.
                Logger.logError(LOG_TAG,"Error in Debug "+e.toString())
                return  chain.proceed(chain.request())
            }
        }

        else if (urlString.endsWith("status")) {
            val request: Request = chain.request()
            try {
                // String interpolation writes the body object's string form, or "null" when the
                // request has no body.
                saveReport("${request.body()}")
            }catch (e: Exception) {
                Logger.logError(LOG_TAG,"Error in Saving report "+e.toString())

            }
            Logger.logError("MCM","${request.body()}")
            // Errors while saving are only logged, so the request is forwarded in every case.
            return chain.proceed(request)
        }
        return chain.proceed(chain.request())

    }

    @Throws(IOException::class)
    private fun readStream(inputStream: InputStream?): String {
        val sb = StringBuilder()
        val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
        // readLines drops line terminators, so lines are joined with no separator: "a" and "b"
        // become "ab".
        for (line in reader.readLines()) {
            sb.append(line)
        }
        reader.close()
        Logger.logDebug(
            "SampleResponse",
            sb.toString()
        )
        return sb.toString()
    }

    fun saveReport(report: String){

        val root = File(Environment.getExternalStorageDirectory(), "Response")
        var success = true
        if (!root.exists()) {
            // mkdir creates only the last directory. If it fails, nothing is written and nothing
            // is logged.
            success = root.mkdir()
        }
        if (success){
            val filename = "filename.txt"
            val reportFile = File(root, filename)
            if (success){
                try {
                    // FileWriter without append mode overwrites the file, so each status report
                    // replaces the last one. The use block closes the writer even on failure.
                    FileWriter(reportFile).use { writer ->
                        writer.append(report)
                        writer.flush()
                    }
                } catch (e: Exception) {
                    Logger.logError("ResultToFile", "Result to file Failed")
                }

            }else{
                Logger.logError("ResultToFile", "Result to file Creation Failed")
            }
        }
    }

}
