/*
 * Turns XXTEA-processed bytes into strings or raw bytes, for callers such as DecodeUtil's bin
 * handling. The shared XXTeaUtil lives in the companion and is created by the instance
 * initializer, so it stays null until getInstance has built the singleton. Every method then
 * dereferences it with !!. Each method passes its input through XXTeaUtil.process and differs only
 * in the last step: Base64 text, GZIP inflation to text, a plain String, or the bytes themselves.
 */
package com.qualevel.game.utils

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPInputStream

/**
 * 读取使用了xxtea加密的json文件及zip中的json文件。解密后返回字符串
 */
class EncodeJsonReader {

    companion object {
        var xxTea: XXTeaUtil? = null
        private var instance: EncodeJsonReader? = null
        /**
         * Builds the instance on the first call, which is also what sets xxTea; later calls return
         * the same object.
         */
        fun getInstance(): EncodeJsonReader? {
            if (instance == null) {
                instance = EncodeJsonReader()
            }
            return instance
        }
    }


    init {
        xxTea = XXTeaUtil()
    }

    fun readFileToString(file: File): String? {
        var result: String? = null
        try {
            val fileBytes = ReadUtil.readBytesWithoutLn(file)
            val processBytes = xxTea!!.process(fileBytes!!)
            // The result is Base64 text of the processed bytes; any failure, including a null
            // read, gives null.
            result = Base64.encodeToString(processBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            result = null
        }
        return result
    }

    fun readGzipFileToString(file: File): String {
        // Neither the read nor process is guarded here, so their exceptions reach the caller. A
        // GZIP failure, by contrast, gives an empty array and thus an empty string.
        val fileBytes = ReadUtil.readBytesWithoutLn(file)
        val processBytes: ByteArray = xxTea!!.process(fileBytes!!)
        val unzip: ByteArray = unzipJsonContent(processBytes)
        return String(unzip)
    }

    private fun unzipJsonContent(data: ByteArray) : ByteArray{
        try {
            val byteArrayInputStream = ByteArrayInputStream(data)
            var count: Int
            val dataOrigin: ByteArray
            val buffer = ByteArray(1024)
            val gzipInputStream = GZIPInputStream(byteArrayInputStream)
            val byteArrayOutputStream = ByteArrayOutputStream()
            while (true) {
                count = gzipInputStream.read(buffer, 0, 1024)
                if (count == -1) {
                    break
                }
                byteArrayOutputStream.write(buffer, 0, count)
            }
            // The output stream holds everything in memory, so the flush and close after this
            // don't change the result.
            dataOrigin = byteArrayOutputStream.toByteArray()
            byteArrayOutputStream.flush()
            byteArrayOutputStream.close()
            gzipInputStream.close()
            byteArrayInputStream.close()

            return dataOrigin
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ByteArray(0)
    }

    fun readByteArrayToString(byteArray: ByteArray): String? {
        try {
            val processBytes = xxTea!!.process(byteArray)
            val encode = Base64.encodeToString(processBytes, Base64.DEFAULT)
            // Encoding to Base64 and decoding straight back returns the same bytes, so the String
            // is built from the processed bytes themselves.
            val decode = Base64.decode(encode.toByteArray(), Base64.DEFAULT)
            return String(decode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun xxTeaDecode(byteArray: ByteArray):ByteArray?{
        return try {
            xxTea!!.process(byteArray)
        }catch (e:Exception){
            e.printStackTrace()
            null
        }
    }

}
