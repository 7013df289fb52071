/*
 * Unpacks game assets bundled in the APK onto storage, under a folder built from the SDK's real
 * URL. decode reads an optional game/info asset holding "key|factor" and shifts fixed asset names
 * by factor to find four encrypted archives. It XORs each archive with the key bytes, unzips it
 * into js, resource, resource/json and resource/language, and then hands off to ObbUtil.
 * decodeBinFile instead runs a .bin asset through the XXTEA reader before the same unzip. The
 * "decodeBinFinish" flag in the "decode_bin" preferences is shared state: unzip sets it after a
 * full non-TS extract, and decodeBinFile reads it to skip later runs.
 */
package com.qualevel.game.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.qualevel.game.R
import com.qualevel.game.sdk.SdkParams
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

class DecodeUtil {

    companion object {
        private val tag = "DecodeUtil"
        fun decode(mActivity: Activity, mPreloadPath: String) {
            try {
                // A missing info asset is not an error: the stream stays null and the defaults
                // below, the key text and factor 0, are used.
                val infoIn = try { mActivity.assets.open("game/info") } catch (e: IOException) { null }
                var key = "DragonBall"
                var factor = 0
                val infoStr = infoIn?.let { ReadUtil.readTxtWithoutLn(it) }
                if (infoStr != null) {
                    val removeBlankInfoStr = removeBlank(infoStr)
                    // Whitespace is stripped first, so "abc | 3\n" becomes "abc|3" and splits into
                    // "abc" and "3". Any other count of parts, such as none or three, keeps both
                    // defaults.
                    val split = removeBlankInfoStr.split(Regex("\\|"))
                    if (split.size == 2) {
                        key = split[0]
                        try {
                            // A non-numeric second part keeps factor 0, while the key from the
                            // first part is still used.
                            factor = split[1].toInt()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                val keyBytes = key.toByteArray()
                // A null SDK instance throws here and the outer catch swallows it, so no folder is
                // decoded and ObbUtil is not started.
                val url = SdkParams.instance!!.realUrl
                val baseDir = mPreloadPath + getFileDirByUrl(url)
                // shift maps only letters and digits, so factor 1 turns "enc/encs" into
                // "fod/fodt", and factor 0 leaves the name as it is.
                var enc = "game/" + shift("enc/encs", factor)
                var dest = baseDir + "/js"
                LoggerUtil.logVerbose(tag, "开始解压js文件")
                decodeType(mActivity,enc, dest, keyBytes)

                enc = "game/" + shift("enc/encr", factor)
                dest = baseDir + "/resource"
                LoggerUtil.logVerbose(tag, "开始解压resource文件")
                decodeType(mActivity,enc, dest, keyBytes)

                enc = "game/" + shift("enc/encn", factor)
                // The resource archive is unpacked first. If it already produced a resource/json
                // folder, decodeType sees that the folder exists and this step does nothing; the
                // same holds for language below.
                dest = "$baseDir/resource/json"
                LoggerUtil.logVerbose(tag, "开始解压json文件")
                decodeType(mActivity,enc, dest, keyBytes)

                enc = "game/" + shift("enc/encl", factor)
                dest =  "$baseDir/resource/language"
                LoggerUtil.logVerbose(tag, "开始解压language文件")
                decodeType(mActivity,enc, dest, keyBytes)



                // decodeType catches its own failures, so this runs even when an archive failed;
                // only an exception earlier in this method skips it.
                ObbUtil.instance.process()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * An existing destination directory counts as already decoded and nothing is read. The
         * directory is created before the asset is opened, and removed again, with the folders
         * created for it, when the asset can't be decoded.
         */
        private fun decodeType(activity: Activity,srcDir: String, destDir: String, keyData: ByteArray) {
            val file = File(destDir)
            if (file.exists()) {
                return
            }
            // Walks up to the highest missing ancestor so that cleanup removes exactly what mkdirs
            // makes: for /a/b/c with only /a existing, created ends as /a/b.
            var created = file
            while (created.parentFile?.exists() == false) created = created.parentFile!!
            file.mkdirs()
            try {
                val enc = activity.resources.assets.open(srcDir)
                val encData = ReadUtil.readBytesWithoutLn(enc)
                // encData!! throws when the read gives null; the catch below handles it and
                // removes the new folders.
                val destData = ReadUtil.xor(encData!!, keyData)
                // Passing false means a successful unzip here also sets the decodeBinFinish flag
                // that decodeBinFile checks.
                if (!unzip(activity,destData, destDir, false)) created.deleteRecursively()
            } catch (e: Exception) {
                e.printStackTrace()
                created.deleteRecursively()
            }
        }


        fun decodeBinFile(mActivity: Activity,mPreloadPath: String, binFileName: String, isTsGame: Boolean) {
            LoggerUtil.logVerbose(tag, "开始处理bin文件：$binFileName")
            val sharedPreferences = mActivity.getSharedPreferences("decode_bin", Context.MODE_PRIVATE)
            // Any successful non-TS unzip sets this flag, including those of decode's archives,
            // not only an earlier bin run.
            val decodeBinFinish = sharedPreferences.getBoolean("decodeBinFinish", false)
            LoggerUtil.logDebug(tag,"decodeBinFinish: $decodeBinFinish")
            // TS games ignore the flag and unpack on every call; unzip also never sets the flag
            // for them.
            if (decodeBinFinish&&!isTsGame){
                LoggerUtil.logDebug(tag,"bin文件已经处理，无需再处理")
                return
            }
            val binPath = "game/$binFileName.bin"
            // A missing bin asset throws from here to the caller, because nothing in this method
            // catches it.
            val inputStream = mActivity.resources.assets.open(binPath)
            val encData = ReadUtil.readBytesWithoutLn(inputStream)
            // xxTeaDecode returns null when decryption throws. The let below then skips unzip, so
            // the flag stays unset and the next call tries again.
            val destData = EncodeJsonReader.getInstance()?.xxTeaDecode(encData!!)
            // TS games unpack straight into the preload path; other games use the same URL-derived
            // folder that decode uses.
            val baseDir = if (isTsGame) {
                mPreloadPath
            } else {
                val url = SdkParams.instance!!.realUrl
                mPreloadPath + getFileDirByUrl(url)
            }
            destData?.let { unzip(mActivity, it, baseDir,isTsGame) }
        }

        /**
         * Writes each ZIP entry under dir. Entry names ending in '/' only create directories.
         * Returns false, with no finished flag stored, when the archive can't be read whole.
         */
        private fun unzip(activity: Activity,destData: ByteArray, dir: String,isTsGame: Boolean): Boolean {
            LoggerUtil.logVerbose(tag, "开始解压bin文件")
            try {
                // Entry names are appended as given, so an entry "js/main.js" with dir /p lands at
                // /p/js/main.js.
                val workDir = dir + "/"
                val zis = ZipInputStream(ByteArrayInputStream(destData))
                while (true) {
                    val ze = zis.nextEntry
                    if (ze == null) {
                        zis.close()
                        break
                    }
                    var bos: BufferedOutputStream? = null
                    try {
                        val name = ze.name
                        val outFile = File(workDir + name)
                        if (name.endsWith("/")) {
                            outFile.mkdirs()
                            continue
                        }
                        val size = 4 * 1024
                        val buffer = ByteArray(size)
                        // Parent folders are made here as well, because an archive can list a file
                        // before its directory entry, or without one.
                        val file = File(outFile.parent)
                        if (!file.exists()) {
                            file.mkdirs()
                        }
                        val fos = FileOutputStream(outFile)
                        bos = BufferedOutputStream(fos, size)
                        while (true) {
                            val reallyRead = zis.read(buffer, 0, size)
                            if (reallyRead == -1) {
                                break
                            }
                            bos.write(buffer, 0, reallyRead)
                        }
                        bos.flush()
                        bos.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        bos?.close()
                        // Files written before the failing entry stay on disk; this false result
                        // is what makes decodeType remove its folders.
                        return false
                    }
                }
            }catch (e:Exception){
                LoggerUtil.logVerbose(tag,"bin文件解压异常")
                e.printStackTrace()
                return false
            }
            // Only a full non-TS extract records completion.
            if (!isTsGame){
                val sharedPreferences = activity.getSharedPreferences("decode_bin", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putBoolean("decodeBinFinish",true)
                editor.apply()
            }
            LoggerUtil.logVerbose(tag, "bin文件解压完成")
            return true
        }


        fun getFileDirByUrl(urlString: String): String {
            var path = urlString.substring(0, urlString.lastIndexOf('/') + 1)
            path = Regex("://").replaceFirst(path, "/")
            path = path.replace(":", "#0A")
            return path
        }

        fun removeBlank(source: String?): String {
            var dest = ""
            if (source != null) {
                // The pattern removes every whitespace run; the \s* branch also matches empty
                // spans, which are replaced by nothing. A null source gives an empty string.
                dest = source.replace("\\s*|\t|\r|\n".toRegex(), "")
            }
            return dest
        }

        private fun shift(str: String, offset: Int): String {
            val sb = StringBuilder()
            for (charValue in str) {
                sb.append(shift(charValue, offset))
            }
            return sb.toString()
        }

        private fun shift(c: Char, offset: Int): Char {
            var d = c.code
            // Each character class wraps inside its own range by a remainder, so offset 27 moves
            // 'a' to 'b' and '0' to '7'. Other characters, such as '/', pass through unchanged.
            d = if ('a'.code <= d && 'z'.code >= d) {
                'a'.code + (d - 'a'.code + offset) % 26
            } else if ('A'.code <= d && 'Z'.code >= d) {
                'A'.code + (d - 'A'.code + offset) % 26
            } else if ('0'.code <= d && '9'.code >= d) {
                '0'.code + (d - '0'.code + offset) % 10
            } else {
                d
            }
            return d.toChar()
        }

        fun systemAlert(activity: Activity,msg: String, exitGame: Boolean) {
            val alertDialog = AlertDialog.Builder(activity) // 创建警告对话框
            alertDialog.setTitle(R.string.alert)
            alertDialog.setMessage(msg)
            alertDialog.setIcon(android.R.drawable.ic_dialog_info)
            // The dialog can't be closed by back or an outside touch; its only button uses the
            // same string as the title.
            alertDialog.setCancelable(false)
            alertDialog.setNegativeButton(R.string.alert) { dialogInterface, i ->
                if (exitGame) {
                    // Ends the whole process, not just the activity.
                    System.exit(0)
                } else {
                    dialogInterface.dismiss()
                }
            }
            alertDialog.show()
        }
    }
}
