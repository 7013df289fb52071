/*
 * Checks a server for newer game packages and installs them before the game starts. initData must
 * run first, because it fills the shared companion state that every other step reads. updateGame
 * then compares the local and remote base and resource version numbers. From that it picks a base
 * zip, a full resource zip or a per-version patch zip, and reads the expected sizes. Downloads run
 * in sequence, base first and then resource; each is written to a temporary zip, unpacked into the
 * game directory and deleted while progress is posted to the UI thread. The flow ends either by
 * moving image files to the paths named in the version config maps and relaunching MainActivity,
 * or by showing a dialog that quits the process.
 */
package com.qualevel.game.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.ProgressBar
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.MainActivity
import com.qualevel.game.R
import com.qualevel.game.sdk.SdkParams
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.system.exitProcess

/**
 * All work goes through the companion object, so its fields are process-wide and are shared by any
 * runs that overlap.
 */
class GameUpdateUtil {
    companion object {
        private val tag = GameUpdateUtil::class.java.simpleName
        /**
         * These lateinit fields are set only by initData, and reading any of them before that call
         * throws.
         */
        internal lateinit var mActivity: Activity
        internal lateinit var mPreloadPath: String
        internal lateinit var mLoadingMessageTv: TextView
        /**
         * Expected byte count of the zip currently downloading, copied from baseSize or resSize
         * just before each download. Progress shows 100% whenever this value is not above the
         * bytes received, which includes the case where it is 0.
         */
        internal var totalSize = 0
        internal lateinit var mProgressBar: ProgressBar
        /**
         * Download URLs chosen by updateGame, where null means that package is not needed. Both
         * are cleared at the start of every check.
         */
        private var baseZip: String? = null
        private var resZip: String? = null
        /**
         * Maps an asset path under resource/assets to a new relative path. copyImage runs only
         * when this map is set, and mVersionConfigObb is consulted when the main map has no
         * non-empty entry for a path.
         */
        private var mVersionConfig: JSONObject? = null
        private var mVersionConfigObb: JSONObject? = null

        /**
         * Byte sizes read from size.json. They keep their previous value, 0 at start, when
         * size.json is absent or cannot be parsed.
         */
        private var baseSize = 0
        private var resSize = 0


        /**
         * Must be called before updateGame, since the lateinit fields it sets are read without
         * checks.
         */
        fun initData(activity: Activity, preloadPath: String, progressBar: ProgressBar,
                     loadingMsgTv: TextView, versionConfig: JSONObject, versionConfigObb: JSONObject? = null) {
            mActivity = activity
            mPreloadPath = preloadPath
            mLoadingMessageTv = loadingMsgTv
            mProgressBar = progressBar
            mVersionConfig = versionConfig
            mVersionConfigObb = versionConfigObb
        }

        /**
         * Does blocking HTTP reads and file writes on the calling thread, which Android forbids on
         * the main thread, and touches the UI only through runOnUiThread. Any exception not caught
         * locally ends in the network-failure exit dialog. This includes a null remote version or
         * a version string that is not a number.
         */
        fun updateGame() {
            LoggerUtil.logVerbose(tag, "开始检查更新")
            baseZip = null
            resZip = null

            val sdkParams = SdkParams.instance!!
            val updateUrl = sdkParams.getUpdate()
            // Game directory for the current server URL. It has no trailing slash, as the
            // "/base.version" suffix below shows.
            val targetDir = mPreloadPath + DecodeUtil.getFileDirByUrl(sdkParams.realUrl)
            val baseVersionPath = "$targetDir/base.version"

            // 本地资源版本号
            var baseVersionLocal = ReadUtil.readTxtWithoutLn(baseVersionPath)
            // A missing or empty version file on disk falls back to the copy bundled in the APK
            // assets. If that also fails, the value stays null or empty and the failure is only
            // printed.
            if (baseVersionLocal == null || baseVersionLocal == "") {
                try {
                    val ai = mActivity.assets.open("game/base.version")
                    baseVersionLocal = ReadUtil.readTxtWithoutLn(ai)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            LoggerUtil.logVerbose(tag, "baseVersionLocal：$baseVersionLocal")
            val resVersionPath = "$targetDir/resource.version"
            var resVersionLocal = ReadUtil.readTxtWithoutLn(resVersionPath)
            if (resVersionLocal == null || resVersionLocal == "") {
                try {
                    val input = mActivity.assets.open("game/resource.version")
                    resVersionLocal = ReadUtil.readTxtWithoutLn(input)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            LoggerUtil.logVerbose(tag, "resVersionLocal：$resVersionLocal")
            try {
                // The random rnd parameter gives each request a distinct URL, so caches cannot
                // return an old version file. Locale.ENGLISH keeps the decimal separator a dot.
                val baseVersionRemoteUrl = String.format(Locale.ENGLISH, "%s/base.version?rnd=%f", updateUrl, Math.random())
                LoggerUtil.logVerbose(tag, "baseVersionRemoteUrl：$baseVersionRemoteUrl")
                // 远程资源版本号
                val baseVersionRemote = ReadUtil.getStringWithUrl(baseVersionRemoteUrl, 3)!!
                LoggerUtil.logVerbose(tag, "baseVersionRemote：$baseVersionRemote")
                val resVersionRemoteUrl = String.format(Locale.ENGLISH, "%s/resource.version?rnd=%f", updateUrl, Math.random())
                LoggerUtil.logVerbose(tag, "resVersionRemoteUrl：$resVersionRemoteUrl")

                val resVersionRemote = ReadUtil.getStringWithUrl(resVersionRemoteUrl, 3)!!
                LoggerUtil.logVerbose(tag, "resVersionRemote：$resVersionRemote")

                // getStringWithUrl reports a missing server file as the text "404". Without a
                // remote version nothing can be compared, so the game exits.
                if (baseVersionRemote == "404") {
                    exitGame(mActivity, "Server base.version is Not Exist")
                    return
                }
                if (resVersionRemote == "404") {
                    exitGame(mActivity, "Server resource.version is Not Exist")
                    return
                }

                baseVersionLocal = DecodeUtil.removeBlank(baseVersionLocal)
                resVersionLocal = DecodeUtil.removeBlank(resVersionLocal)
                val baseVersionRemoteTrim = DecodeUtil.removeBlank(baseVersionRemote)
                val resVersionRemoteTrim = DecodeUtil.removeBlank(resVersionRemote)

                // The base package is needed when there is no local number or the remote number is
                // larger. For example, local "3" and remote "4" give base.zip?v=4. Blanking the
                // local resource version then makes the next block choose all.zip rather than a
                // patch.
                if ((baseVersionLocal == "" && baseVersionRemoteTrim != "") || (baseVersionRemoteTrim != ""
                        && baseVersionRemoteTrim.toInt() > baseVersionLocal.toInt())) {
                    baseZip = "$updateUrl/base.zip?v=$baseVersionRemoteTrim"
                    resVersionLocal = ""
                }

                var isResAll = false
                // With no local resource version, all.zip is used. Its v parameter joins the two
                // remote numbers, so base "4" and resource "7" give all.zip?v=47.
                if ((resVersionLocal == "" && resVersionRemoteTrim != "") || (resVersionRemoteTrim != ""
                        && resVersionRemoteTrim.toInt() > resVersionLocal.toInt())) {
                    if (resVersionLocal == "") {
                        isResAll = true
                        resZip = updateUrl + "/all.zip?v=" + baseVersionRemoteTrim + resVersionRemoteTrim
                    } else {
                        // upgrade.json maps a local resource version to the name of a patch zip.
                        // If fetching, parsing or finding the key fails, resZip stays null and the
                        // block below falls back to all.zip.
                        val upgradeUrl = String.format(Locale.ENGLISH, "%s/upgrade.json?rnd=%f", updateUrl, Math.random())
                        val upgradeStr = ReadUtil.getStringWithUrl(upgradeUrl, 3)
                        if (upgradeStr != null && upgradeStr != "404") {
                            try {
                                val jsonUpgrade = JSON.parseObject(upgradeStr)
                                val zipName = jsonUpgrade.getString(resVersionLocal)
                                if (zipName != null) resZip = String.format(Locale.ENGLISH, "%s/%s", updateUrl, zipName)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        if (resZip == null) {
                            isResAll = true
                            resZip = updateUrl + "/all.zip?v=" + baseVersionRemoteTrim + resVersionRemoteTrim
                        }
                    }
                }

                // Created before any download so the temporary zip and the unpacked files have a
                // parent directory.
                val targetDirPath = File(targetDir)
                if (!targetDirPath.exists()) {
                    targetDirPath.mkdirs()
                }

                if (baseZip != null || resZip != null) {
                    // 读取资源更新大小
                    val sizeUrl = String.format(Locale.ENGLISH, "%s/size.json?rnd=%f", updateUrl, Math.random())
                    val sizeStr = ReadUtil.getStringWithUrl(sizeUrl, 3)
                    if (sizeStr != null && sizeStr != "404") {
                        try {
                            val sizeInfo = JSON.parseObject(sizeStr)
                            baseSize = sizeInfo.getString("base").toInt()
                            if (isResAll) {
                                if (sizeInfo.containsKey("all")) {
                                    resSize = sizeInfo.getString("all").toInt()
                                } else {
                                    resZip = null
                                }
                            } else {
                                if (sizeInfo.containsKey(resVersionLocal)) {
                                    resSize = sizeInfo.getString(resVersionLocal).toInt()
                                } else {
                                    resZip = null
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }

                when {
                    // Base goes first, and downloadGameBase goes on to the resource package itself
                    // when resZip is set, so only one branch is taken here.
                    baseZip != null -> {
                        LoggerUtil.logVerbose(tag, "开始更新 baseZip")
                        downloadGameBase(targetDir)
                    }
                    resZip != null -> {
                        LoggerUtil.logVerbose(tag, "开始更新 resZip")
                        downloadGameRes(targetDir)
                    }
                    else -> {
                        LoggerUtil.logVerbose(tag, "最新资源文件，无需更新")
                        startGame()
                    }
                }


            } catch (e: Exception) {
                exitGame(mActivity, "Read Upgrade Config File Fail,Please Check NetWork！")
                e.printStackTrace()
            }

        }

        private fun downloadGameBase(targetDirPath: String) {
            // Any leftover temporary zip is removed before the download, because downloadZip opens
            // the file in append mode and old bytes would end up inside the new archive.
            val f = File(targetDirPath + "tmp.zip")
            if (f.exists())
                f.delete()
            totalSize = baseSize

            // The && short-circuits, so unzip runs only after a complete HTTP 200 download. unzip
            // removes the temporary zip only when extraction succeeds.
            if (downloadZip(baseZip!!, f) && unzip(f, f.parent + "/")) {
                if (resZip != null) {
                    downloadGameRes(targetDirPath)
                }else {
                    if (mVersionConfig != null)
                        copyImage()
                    startGame()
                }

            } else {
                exitGame(mActivity, "Download Base Zip Fail,Please Check  NetWork！")
            }
        }

        private fun downloadGameRes(targetDirPath: String) {
            val f = File(targetDirPath + "tmp.zip")
            if (f.exists())
                f.delete()
            // Switches the progress total to the resource package, which matters when this follows
            // a base download that used baseSize.
            totalSize = resSize
            if (downloadZip(resZip!!, f) && unzip(f, f.parent + "/")) {
                if (mVersionConfig != null)
                    copyImage()
                startGame()
            } else {
                exitGame(mActivity, "Download Resource Zip Fail,Please Check  NetWork！")
            }
        }

        /**
         * Moves files under resource/assets/image and resource/assets/image_merge to the paths
         * given by the version config maps. Folders that don't exist are skipped.
         */
        private fun copyImage() {
            // 拷贝 image 图片
            val params = SdkParams.instance!!
            val assetsPath = mPreloadPath + DecodeUtil.getFileDirByUrl(params.realUrl) + "resource/assets"
            val imageDirPath = File("$assetsPath/image")
            if (imageDirPath.exists()) {
                copyImageDir(imageDirPath, assetsPath)
            }
            val imageMergeDirPath = File("$assetsPath/image_merge")
            if (imageMergeDirPath.exists()) {
                copyImageDir(imageMergeDirPath, assetsPath)
            }
        }

        // 拷贝图片
        private fun copyImageDir(imageDir: File, assetsPath: String) {
            // Walks the tree depth-first. The lookup key is the absolute path with assetsPath
            // removed, so it starts with the separator left after that prefix; for example,
            // assetsPath + "/image/a.png" gives the key "/image/a.png". The mapped value is
            // appended to assetsPath in the same way. Files with no mapping stay where they are,
            // and mapped files are moved rather than copied.
            for (file in imageDir.listFiles()!!) {
                if (file.isDirectory) {
                    copyImageDir(file, assetsPath)
                } else {
                    val filePath = file.absolutePath
                    val assetsFilePath = filePath.replace(assetsPath, "")
                    if (mVersionConfig != null) {
                        var newPath = mVersionConfig?.getString(assetsFilePath)
                        if (newPath.isNullOrEmpty() && mVersionConfigObb != null) {
                            newPath = mVersionConfigObb?.getString(assetsFilePath)
                        }
                        if (newPath != null && newPath != "") {
                            newPath = assetsPath + newPath
                            // Parent folders of the destination are created first because renameTo
                            // does not create them.
                            val targetDirPath = File(newPath.substring(0, newPath.lastIndexOf("/")))
                            if (!targetDirPath.exists()) {
                                targetDirPath.mkdirs()
                            }
                            file.renameTo(File(newPath))
                        }
                    }

                }
            }
        }

        /**
         * Streams the response body in 4 KB chunks, appends them to f and posts a progress update
         * after each chunk. Returns false for any status other than 200 or for any exception, and
         * the finally block closes streams and connection either way. The completion log line is
         * written even when the download fails.
         */
        private fun downloadZip(zipUrl: String, f: File): Boolean {
            LoggerUtil.logVerbose(tag, "更新资源路径: $zipUrl")
            var isSuccess = true
            val url: URL
            var urlConnection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var fileOutputStream: FileOutputStream? = null
            try {
                url = URL(zipUrl)
                urlConnection = url.openConnection() as HttpURLConnection
                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.inputStream
                    fileOutputStream = FileOutputStream(f, true)
                    val buffer = ByteArray(4096)
                    var readSize = 0
                    var downloadSize = 0
                    while (inputStream!!.read(buffer).let { readSize = it; it != -1 }) {
                        fileOutputStream.write(buffer, 0, readSize)
                        downloadSize += readSize
                        downloadProgress(mActivity, downloadSize)
                    }
                } else {
                    isSuccess = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                isSuccess = false
            } finally {
                try {
                    fileOutputStream?.close()
                    inputStream?.close()
                    urlConnection?.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            LoggerUtil.logVerbose(tag, "更新的资源下载完成")
            return isSuccess
        }

        /**
         * Returns the installed app's versionCode, or 0 when the package lookup throws.
         */
        fun getVersionCode(activity: Activity): Int {
            var versionCode = 0
            try {
                val context = activity.applicationContext
                versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return versionCode
        }

        // false when the archive can't be read whole
        private fun unzip(zipFile: File, destDir: String): Boolean {

            // Extracts each entry under destDir and creates parent folders as needed. On success
            // the zip is deleted. On any failure the zip is kept, the stream is closed, and
            // entries already extracted stay on disk.
            LoggerUtil.logVerbose(tag, "开始解压更新的资源")
            var zin: ZipInputStream? = null
            try {
                zin = ZipInputStream(BufferedInputStream(FileInputStream(zipFile.absolutePath)))
                // Making the base canonical resolves symlinks and ".." segments, so isInsideDir
                // compares it with the target's canonical path on equal terms.
                val baseDir = File(destDir).canonicalFile
                while (true) {
                    val entry = zin.nextEntry ?: break
                    var bos: BufferedOutputStream? = null
                    try {
                        val entryName = entry.name
                        val temp = File(destDir + entryName) //建立的文件
                        // Entries whose resolved path falls outside destDir, such as names
                        // containing "../", are logged and skipped rather than written.
                        if (!isInsideDir(baseDir, temp)) {
                            LoggerUtil.logVerbose(tag, "跳过目录外的条目: $entryName")
                            continue
                        }
                        // Entry names ending in "/" are directories. They are only created, and no
                        // data is read for them.
                        if (entryName.endsWith("/")) {
                            temp.mkdirs()
                            continue
                        }
                        val buffer = ByteArray(4096)
                        var bt: Int
                        val newDir = File(temp.parent)
                        if (!newDir.exists()) newDir.mkdirs()
                        val os = FileOutputStream(temp)
                        bos = BufferedOutputStream(os, 4096)
                        while (zin.read(buffer, 0, 4096).let { bt = it; it != -1 })
                        {
                            bos.write(buffer, 0, bt)
                        }
                        bos.flush()
                        bos.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        bos?.close()
                        zin.close()
                        return false
                    }
                }
                zin.close()
            } catch (e: Exception) {
                LoggerUtil.logVerbose(tag, "更新的资源解压异常")
                e.printStackTrace()
                zin?.close()
                return false
            }

            LoggerUtil.logVerbose(tag, "更新的资源解压结束")
            zipFile.delete()
            return true
        }

        /**
         * Compares the target's canonical path with the base path plus a separator, so a sibling
         * such as "/data/game2" is not treated as inside "/data/game". baseDir must already be
         * canonical, as unzip passes it.
         */
        private fun isInsideDir(baseDir: File, target: File): Boolean {
            val basePath = baseDir.path
            val targetPath = target.canonicalPath
            return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
        }

        /**
         * Starts MainActivity in a fresh task that replaces this one, passes the preload path,
         * turns off the transition animation and finishes the current activity.
         */
        private fun startGame() {
            mActivity.runOnUiThread {
                val intent = Intent(mActivity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.putExtra("preloadPath", mPreloadPath)
                mActivity.startActivity(intent)
                mActivity.overridePendingTransition(0, 0)
                mActivity.finish()
            }
        }

        /**
         * Shows a dialog that cannot be dismissed; its only button ends the process with status 0.
         * The builder is created from mActivity, while the activity parameter only chooses the
         * thread, and every call passes mActivity.
         */
        private fun exitGame(activity: Activity, message: String) {
            activity.runOnUiThread {
                val builder = AlertDialog.Builder(mActivity)
                builder.setTitle(R.string.alert)
                builder.setMessage(message)
                builder.setIcon(android.R.drawable.ic_dialog_info)
                builder.setCancelable(false)
                builder.setNegativeButton(R.string.quit_game) { dialog, which -> exitProcess(0) }
                builder.show()
            }
        }

        /**
         * Converts bytes to a whole percent using Long arithmetic so large totals cannot overflow
         * an Int; for example, 2,500,000 of 10,000,000 bytes gives 25. A totalSize of 0, or one
         * already reached, shows 100.
         */
        private fun downloadProgress(activity: Activity, downloadSize: Int) {

            activity.runOnUiThread {
                val progressPer = if (totalSize > downloadSize) {
                    (downloadSize * 100L / totalSize).toInt()
                } else {
                    100
                }
                mLoadingMessageTv.text = mActivity.resources.getString(R.string.updating) + " : " + progressPer + '%'
                mProgressBar.progress = progressPer
            }
        }

    }
}
