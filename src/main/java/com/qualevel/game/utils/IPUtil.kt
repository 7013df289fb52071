package com.qualevel.game.utils

import android.app.Activity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class IPUtil {
    companion object {
        private var tag = "IPUtil"
        private val logUrl="aHR0cDovL2RyYWdvbi5zam1vYmlsZWdhbWUuY29tOjgwODgvdmlzaXQ="

        fun getOutSiteNetIp(address:String?): String {
            if(address == null) {
                return "0.0.0.0";
            }
            var conn: HttpURLConnection? = null
            try {
                val url = URL(address)
                conn = url.openConnection() as HttpURLConnection
                // Caching is off, and a desktop browser user agent is sent with each request.
                conn.useCaches = false // 不使用缓存
                conn.requestMethod = "GET"
                conn.setRequestProperty("user-agent",
                    "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36") // 加上UA
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = conn.inputStream
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                    val ipInfoBuffer = StringBuilder()
                    var line: String?=null;
                    while (true) {
                        line = bufferedReader.readLine()
                        if (line == null) {
                            break
                        }
                        ipInfoBuffer.append(line)
                    }
                    inputStream.close()

                    return ipInfoBuffer.toString()
                }
            } catch (e:Exception) {
                e.printStackTrace()
            } finally {
                // Runs on every path, including after the successful return above.
                conn?.disconnect()
            }

            return "0.0.0.0";
        }

        fun sendLog( mActivity: Activity,jsonStr: String) {
        }


    }
}
