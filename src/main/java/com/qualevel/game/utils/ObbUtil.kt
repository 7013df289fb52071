/*
 * Unpacks the app's main expansion (.obb) archive from the app's obb folder into a chosen folder,
 * showing progress in a supplied progress bar and text view. init works out the archive name and
 * location and stores the views. process then checks for a .done marker and, when it is absent and
 * the archive exists, calls unzip, which uses getZipSize's total for the percentage. init must run
 * before process or hasObbFile, because they read lateinit fields.
 */
package com.qualevel.game.utils

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.qualevel.game.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class ObbUtil {
    companion object {
        private var mInstance: ObbUtil? = null
        /**
         * Created lazily on first read; the null check is repeated inside the class lock so a
         * thread that waited does not replace an instance made in the meantime.
         */
        val instance: ObbUtil
            get() {
                if (mInstance == null) {
                    synchronized(ObbUtil::class.java) {
                        if (mInstance == null) {
                            mInstance = ObbUtil()
                        }
                    }
                }
                return mInstance!!
            }
    }

    private lateinit var mDestPath: String              //obb文件解压的目标文件夹
    private lateinit var mActivity: Activity
    private lateinit var mProgressBar: ProgressBar      //显示解压进度的进度条
    private lateinit var mLoadingMsgTv: TextView        //显示解压信息的文本控件
    private lateinit var mSdkName: String               //启动的游戏渠道的名称
    private lateinit var obbPath: String                //obb文件所在的目录
    private lateinit var obbFileName: String

    /**
     * 初始化操作
     * destPath：解压到的目标文件夹
     * activity：执行解压的Activity
     * progressBar：用于显示解压进度
     * loadingMsgTv：显示解压信息文本控件
     * sdkName：游戏渠道名字
     */
    fun init(destPath: String, activity: Activity, progressBar: ProgressBar
             , loadingMsgTv: TextView, sdkName: String):ObbUtil {
        // If a step throws, the exception is only printed; fields set before it keep their values,
        // and later lateinit fields stay unset and throw when read.
        try {
            mDestPath = destPath
            mActivity = activity
            mProgressBar = progressBar
            mLoadingMsgTv = loadingMsgTv
            mSdkName = sdkName


            //////////////////////////////////////////////////////
            // 这一块用于获取obb文件的路径
            val packageName = mActivity.application.packageName  // 获取包名
            val context = mActivity.applicationContext
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = pi.versionCode
            // For versionCode 12 and package com.example.app this gives
            // main.12.com.example.app.obb.
            obbFileName = "main.$version.$packageName.obb"
            obbPath = context.obbDir.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }



    /**
     * 执行解压操作
     */
    fun process() {
        val destFile = File("$mDestPath/$obbFileName.done")  // 如果已经解压obb文件，那么创建一个以.done结尾的空文件作为标记
        val obbFile = File("$obbPath/$obbFileName")
        // The marker is written only after unzip has read every entry, so a failed or interrupted
        // run unpacks again on the next launch.
        if (!destFile.exists() && obbFile.exists()) {
            //obb文件没有被解压过且文件存在，那么执行解压操作
            mActivity.runOnUiThread {
                mLoadingMsgTv.text = mActivity.resources.getString(R.string.decompressing)
            }

            // unzip blocks the calling thread until every entry is written; only the view updates
            // are posted to the UI thread.
            if (!unzip(obbFile, mDestPath)) return
            try {

                // 创建以.done结尾的空文件作为标记
                destFile.createNewFile()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }



    /**
     * 文件解压
     * Returns false, keeping the obb file, when it can't be read whole.
     */
    private fun unzip(f: File, targetDir: String): Boolean {
        val zSize = getZipSize(f.absolutePath)    //获取obb文件解压后的总大小
        var readSize: Long = 0
        var zis: ZipInputStream? = null
        try {
            val fi = FileInputStream(f.absolutePath)
            zis = ZipInputStream(BufferedInputStream(fi))
            val basePath = getBasePath(targetDir)
            var ze: ZipEntry? = null
            while (zis.nextEntry.also { ze = it } != null) {
                var buff: BufferedOutputStream? = null
                try {
                    val filepath: String = ze!!.name // 获取压缩实体名字，这是相对路径
                    // The entry name is appended directly with no separator added, so for
                    // targetDir /data/x/ and entry a/b.png the file is /data/x/a/b.png.
                    val file = File(targetDir + filepath) // 获取压缩文件完整路径
                    // For targetDir /data/x/, an entry ../y.png resolves to /data/y.png, which
                    // lacks the /data/x/ prefix, so it is skipped without writing anything.
                    if (!file.canonicalPath.startsWith(basePath)) {
                        continue
                    }
                    if (filepath.endsWith("/")) { //如果是目录，就直接创建
                        file.mkdirs() // 创建多层目录，保证文件夹结构
                        continue
                    }
                    val buf = ByteArray(4096)
                    // A file entry can come without a preceding folder entry, so its parent
                    // folders are created on demand.
                    val parent = File(file.parent)
                    if (!parent.exists()) {
                        parent.mkdirs()
                    }
                    val fOut = FileOutputStream(file)
                    buff = BufferedOutputStream(fOut, 4096)
                    var count: Int
                    while (zis.read(
                            buf,
                            0,
                            4096
                        ).also { count = it } != -1
                    ) {
                        readSize += count.toLong()
                        // Multiplying by 100 before dividing keeps integer precision: 50000 of
                        // 200000 bytes read gives 100*50000/200000 = 25.
                        val percent = (100 * readSize / zSize).toInt()
                        // A UI update is posted for every chunk read, up to 4096 bytes each.
                        mActivity.runOnUiThread {
                            mProgressBar.progress = percent

                            mLoadingMsgTv.text = mActivity.resources.getString(R.string.decompressing) + ": $percent%"
                        }
                        buff.write(buf, 0, count)
                    }
                    buff.flush()
                    buff.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    buff?.close()
                    zis.close()
                    return false
                }
            }
            zis.close()
        } catch (e: Exception) {
            e.printStackTrace()
            zis?.close()
            return false
        }
        // The archive is removed only after every entry was read without error.
        f.delete() //解压完成后删除obb文件
        return true
    }

    private fun getBasePath(targetDir: String): String {
        val base = File(targetDir).canonicalPath
        // canonicalPath drops a trailing slash, so it is added back; for /data/x/ the base stays
        // /data/x/, and a sibling such as /data/xy does not match the prefix.
        return if (targetDir.endsWith("/") && !base.endsWith(File.separator)) base + File.separator else base
    }

    /**
     * 获取Zip文件解压后的总大小
     */
    private fun getZipSize(filePath: String): Long {
        var size: Long = 0
        try {
            ZipFile(filePath).use {
                val entries = it.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // Sums the uncompressed sizes listed in the archive's directory; if the file
                    // cannot be opened, the error is printed and the sum so far is returned.
                    size += entry.size
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    /**
     * True only once a completed extraction has left its .done marker, whether or not the .obb
     * file itself still exists.
     */
    fun hasObbFile() : Boolean {
        val destFile = File("$mDestPath/$obbFileName.done")  // 如果已经解压obb文件，那么创建一个以.done结尾的空文件作为标记
        return destFile.exists()

    }
}
