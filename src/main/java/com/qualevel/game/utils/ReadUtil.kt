/*
 * Loads game configuration and version data from APK assets, a local preload directory and HTTP.
 * The network fetchers share one retry loop whose timeout grows each attempt, and they differ only
 * in how a non-200 status ends that loop. The stream readers underneath supply raw bytes or
 * line-joined UTF-8 text, and most of them print and swallow IOException as null. Callers turn
 * that null into a default or an empty result through !! inside try/catch. getFileDirByUrl maps a
 * game URL to the subdirectory under the preload path that every local read uses.
 */
package com.qualevel.game.utils

import android.app.Activity
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.utils.LoggerUtil.Companion.logError
import com.qualevel.game.utils.LoggerUtil.Companion.logVerbose
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

class ReadUtil{
    companion object {
        private const val tag: String = "ReadUtil"
        /**
         * Every step sits in one try and json starts empty, so a missing asset, a parse error or a
         * null from EncodeJsonReader all yield an empty JSONObject. The name "vc_obb" is read only
         * when ObbUtil reports an OBB file; any other name is read from assets/game directly.
         */
        fun getVersionConfigToJsonObject(
            activity: Activity,
            fileName: String
        ): JSONObject {
            var bytes:ByteArray? = null
            var json = JSONObject()
            try {
                if(fileName == "vc_obb"){
                    val hasObb = ObbUtil.instance.hasObbFile()
                    if (hasObb) {
                        bytes = activity.assets.open("game/$fileName").use { readBytesWithoutLn(it) }
                    }else{
                        logError(tag, "没有Obb文件")
                    }
                }else {
                    bytes = activity.assets.open("game/$fileName").use { readBytesWithoutLn(it) }
                }
                if(bytes!=null) {
                    json = JSON.parseObject(EncodeJsonReader.getInstance()?.readByteArrayToString(bytes))
                }else{
                    logError(tag,"读取本地版本配置文件错误")
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
            return json
        }

        /**
         * XORs srcData in place with keyData repeated cyclically and returns the same array, so
         * the caller's input is changed. A 5-byte source with a 2-byte key uses key bytes
         * 0,1,0,1,0. keyData must be non-empty whenever srcData is, or i % 0 throws
         * ArithmeticException.
         */
        fun xor(
            srcData: ByteArray,
            keyData: ByteArray
        ): ByteArray {
            val keyDataLen = keyData.size
            val srcDataLen = srcData.size
            for (i in 0 until srcDataLen) {
                srcData[i] = (srcData[i].toInt() xor keyData[i % keyDataLen].toInt()).toByte()
            }
            return srcData
        }

        /**
         * Retries only when getBytes throws; a non-200 status makes getBytes return null, which is
         * returned at once. The timeout is a running product, so attempts 1 to 4 wait 5, 10, 30
         * and 120 seconds. A tryTimes of zero or less returns null without a request.
         */
        fun getByteWithUrl(urlString: String, tryTimes: Int): ByteArray? {
            var time = 5
            for (i in 0 until tryTimes) {
                time *= (i + 1)
                try {
                    return getBytes(urlString, time * 1000)
                } catch (e: Exception) {
                    logError(tag, urlString + ":" + e.message)
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * Uses the same timeout schedule, but getString reports every non-200 status as an
         * exception, so those are retried too, except 404. A 404 returns the literal string "404"
         * rather than null, and callers must check for it before treating the result as content.
         */
        fun getStringWithUrl(urlString: String, tryTimes: Int): String? {
            var time = 5
            for (i in 0 until tryTimes) {
                time *= (i + 1)
                try {
                    return getString(urlString, time * 1000)
                } catch (e: Exception) {
                    logVerbose(tag, urlString + ":" + e.message)
                    if (e.message == "404") {
                        return "404"
                    }
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * Applies maxTime milliseconds to both connect and read, and throws with the status code
         * as its message for any non-200 response.
         */
        @Throws(Exception::class)
        private fun getString(
            url: String,
            maxTime: Int
        ): String? {
            val urlNetwork = URL(url)
            val connection = urlNetwork.openConnection() as HttpURLConnection
            connection.connectTimeout = maxTime
            connection.readTimeout = maxTime
            connection.setRequestProperty("Connection", "close")
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                logError(tag, "url=" + url + ",response code:" + connection.responseCode)
                connection.disconnect()
                throw Exception(connection.responseCode.toString())
            }
            val inputStream = connection.inputStream
            // a body that breaks off reads as null: throw, so that the caller tries again
            val str = readTxtWithoutLn(inputStream)!!
            connection.disconnect()
            return str
        }

        /**
         * Unlike getString, a non-200 response returns null instead of throwing, so getByteWithUrl
         * does not retry it.
         */
        @Throws(Exception::class)
        private fun getBytes(
            url: String,
            maxTime: Int
        ): ByteArray? {
            val urlNetwork = URL(url)
            val connection = urlNetwork.openConnection() as HttpURLConnection
            connection.connectTimeout = maxTime
            connection.readTimeout = maxTime
            connection.setRequestProperty("Connection", "close")
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                logVerbose(tag, "url=" + url + ",response code:" + connection.responseCode)
                connection.disconnect()
                return null
            }
            val inputStream = connection.inputStream
            val len: Int = connection.contentLength
            // -1: no length given (a chunked body), read to its end
            val bytes = if (len >= 0) readBytesWithoutLn(inputStream,len)!! else inputStream.readBytes()
            connection.disconnect()
            return bytes
        }

        /**
         * Sizes the array from available() and fills it with one read call, so the result holds
         * what the stream reports as readable at that moment. The stream stays open, and an
         * IOException gives null.
         */
        fun readBytesWithoutLn(inputStream: InputStream): ByteArray? {
            try {
                val len=inputStream.available()
                var bs = ByteArray(len)
                inputStream.read(bs)
                return bs ;
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
        }
        /**
         * The length comes from available() on the fresh stream, and use closes the stream whether
         * the read succeeds or throws.
         */
        fun readBytesWithoutLn(file:File): ByteArray? {
            try {
                val fis = FileInputStream(file)
                return fis.use { readBytesWithoutLn(fis, fis.available()) }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
        }
        /**
         * Returns an array of exactly len bytes; if the stream ends first, the loop stops on -1
         * and the unread tail stays zero. The stream is not closed here.
         */
        fun readBytesWithoutLn(fis: InputStream, len: Int): ByteArray? {
            try {
                var bs = ByteArray(len)
                // A single read may return fewer bytes than requested
                var offset = 0
                while (offset < len) {
                    val count = fis.read(bs, offset, len - offset)
                    if (count < 0) break
                    offset += count
                }
                return bs ;
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * Line breaks are dropped, so "a\nb" becomes "ab". Bytes are decoded as UTF-8, and the
         * stream is closed.
         */
        fun readTxtWithoutLn(fis: InputStream): String? {
            val txt = StringBuffer()
            try {
                val reader =
                    BufferedReader(InputStreamReader(fis, StandardCharsets.UTF_8))
                while (true) {
                    val line = reader.readLine()
                    if(line==null)break
                    txt.append(line)
                }
                fis.close()
                reader.close()
                return txt.toString()
            } catch (e: IOException) {
                e.printStackTrace()
                // Text read before the failure is discarded, so callers see only null.
                fis.close()
                return null
            }
        }

        /**
         * A missing path returns null before any stream is opened. getVersion's !! then turns that
         * null into an exception it catches.
         */
        fun readTxtWithoutLn(path: String): String? {
            return try {
                if (!File(path).exists()) {
                    return null
                }
                val fis = FileInputStream(path)
                readTxtWithoutLn(fis)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * A failure to open gives null, which the directory scans' !! turn into an exception that
         * ends the scan.
         */
        private fun readTxtWithoutLn(file: File): String? {
            return try {
                val fis = FileInputStream(file)
                readTxtWithoutLn(fis)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Builds "base.resource". Each part is read first under preloadPath plus the game's URL
         * directory, then from assets/game while it is still "0". A missing file surfaces as an
         * NPE from !! and leaves "0", and a file containing exactly "0" also falls through to the
         * asset. A local base of 3, no local resource file and an asset resource of 12 give
         * "3.12"; with nothing found the result is "0.0".
         */
        fun getVersion(activity: Activity,preloadPath: String,gameUrl: String): String {
            val gameEncodeFileName=getFileDirByUrl(gameUrl)
            var baseVersion = "0"
            var resVersion = "0"
            try {
                baseVersion =
                    readTxtWithoutLn(preloadPath+gameEncodeFileName+"/base.version")!!
            } catch (e: Exception) {
                logVerbose(tag,"no res base version file!")
            }
            if (baseVersion == "0") {
                try {
                    val inputStream: InputStream = activity.assets.open("game/base.version")
                    baseVersion = readTxtWithoutLn(inputStream)!!
                } catch (e: Exception) {
                    logVerbose(tag,"no base version file!")
                }
            }
            try {
                resVersion =
                    readTxtWithoutLn(preloadPath+gameEncodeFileName+"/resource.version")!!
            } catch (e: Exception) {
                logVerbose(tag,"no res version file!")
            }
            if (resVersion == "0") {
                try {
                    val inputStream: InputStream = activity.assets.open("game/resource.version")
                    resVersion = readTxtWithoutLn(inputStream)!!
                } catch (e: Exception) {
                    logVerbose(tag,"no res version file!")
                }
            }
            return String.format("%s.%s", baseVersion, resVersion)
        }

        /**
         * Keys each .json file by its name with every dot turned into an underscore, so
         * "level.json" becomes "level_json". Files in /resource/json go through
         * readGzipFileToString, and those in /resource/language are read as plain text. A name
         * present in both folders keeps the language copy, since it is written later. Any
         * exception stops the whole scan but keeps the entries already added.
         */
        fun readJsonToString(
            preloadPath: String,
            gameUrl: String
        ): JSONObject {
            val json = JSONObject()
            try {
                val path = arrayOf(
                    "/resource/json",
                    "/resource/language"
                )
                // isEncrypt is indexed in parallel with path, so both arrays must keep the same
                // length and order.
                val isEncrypt = booleanArrayOf(
                        true,
                        false
                    )
                for (i in path.indices) {
                    val dirPath: String = preloadPath +getFileDirByUrl(gameUrl) + path[i]
                    val dir = File(dirPath)
                    if (dir.isDirectory) {
                        for (file in dir.listFiles()) {
                            if (file.name.endsWith(".json")) {
                                var content: String? = ""
                                if (isEncrypt[i]) {
                                    content =
                            EncodeJsonReader.getInstance()?.readGzipFileToString(file)!!
                                } else {
                                    content = readTxtWithoutLn(file)!!
                                }
                                json[file.name.replace(".", "_")] = content
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return json
        }

        /**
         * Same scan, key naming and failure handling as readJsonToString, except that encrypted
         * files go through readFileToString instead of readGzipFileToString.
         */
        fun readJsonToBase64(
            preloadPath: String,
            gameUrl: String
        ): JSONObject {
            val json = JSONObject()
            try {
                val path = arrayOf(
                    "/resource/json",
                    "/resource/language"
                )
                val isEncrypt = booleanArrayOf(
                        true,
                        false
                    )
                for (i in path.indices) {
                    val dirPath: String = preloadPath +getFileDirByUrl(gameUrl) + path[i]
                    val dir = File(dirPath)
                    if (dir.isDirectory) {
                        for (file in dir.listFiles()) {
                            if (file.name.endsWith(".json")) {
                                var content: String? = ""
                                if (isEncrypt[i]) {
                                    content =
                            EncodeJsonReader.getInstance()?.readFileToString(file)!!
                                } else {
                                    content = readTxtWithoutLn(file)!!
                                }
                                json[file.name.replace(".", "_")] = content
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return json
        }

        // Turns the directory part of a URL into a local relative path
        fun getFileDirByUrl(urlString: String): String {
            return urlString.substring(
                0,
                urlString.lastIndexOf('/') + 1
            ).replaceFirst("://".toRegex(), "/").replace(":", "#0A")
        }

        /**
         * Uses the same growing timeout, but a 404 breaks out and returns null, so a missing
         * resource and exhausted retries look alike to the caller. Other statuses and I/O errors
         * are retried.
         */
        fun getWithTry(urlString: String, maxTry: Int): String? {
            var maxTime = 5
            for (i in 0 until maxTry) {
                maxTime *= (i + 1)
                try {
                    return get(urlString, maxTime * 1000)
                } catch (e: Exception) {
                    logVerbose(tag, urlString + ":" + e.message)
                    if (e.message == "404") {
                        break
                    } else {
                        e.printStackTrace()
                    }
                }
            }
            return null
        }

        /**
         * Matches getString except that a non-200 status is logged at verbose level. The thrown
         * message is still the status code, which getWithTry compares with "404".
         */
        @Throws(Exception::class)
        private fun get(
            url: String,
            maxTime: Int
        ): String? {
            val urlNetwork = URL(url)
            val connection = urlNetwork.openConnection() as HttpURLConnection
            connection.connectTimeout = maxTime
            connection.readTimeout = maxTime
            connection.setRequestProperty("Connection", "close")
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                logVerbose(tag, "url=" + url + ",response code:" + connection.responseCode)
                connection.disconnect()
                throw Exception(connection.responseCode.toString())
            }
            val inputStream = connection.inputStream
            val str = readTxtWithoutLn(inputStream)!!
            connection.disconnect()
            return str
        }
    }
}
