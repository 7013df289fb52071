/*
 * Checks and requests runtime permissions for an activity and reports the outcome through one
 * shared listener. checkNotAllowPermission starts the system request when anything is missing. The
 * grant array that comes back can be passed to solvePermissionRequestResult, which reduces it to
 * one yes/no for onPermissionResult, and showAlertDialog offers a retry or exits the process. The
 * listener must be set before either reporting path runs, as it is a lateinit field.
 */
package com.qualevel.game.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.qualevel.game.R
import kotlin.system.exitProcess

class PermissionRequestUtil {
    companion object {
        private var mInstance: PermissionRequestUtil? = null

        val instance: PermissionRequestUtil
            get() {
                if (mInstance == null) {
                    synchronized(PermissionRequestUtil::class.java) {
                        if (mInstance == null) {
                            mInstance = PermissionRequestUtil()
                        }
                    }
                }
                return mInstance!!
            }
    }

    internal lateinit var mPermissionRequestListener: PermissionRequestListener

    fun setPermissionRequestListener(listener: PermissionRequestListener) {
        mPermissionRequestListener = listener
    }

    /**
     * Returns true when nothing has to be asked: an empty array, a system below API 23, or every
     * permission already granted. Otherwise it requests the whole array and returns false, and the
     * answer arrives later through the system callback. For example, with two permissions of which
     * one is granted, both are requested.
     */
    fun checkNotAllowPermission(activity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
        if (permissions.size == 0) {
            return true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notAllowPermissions = ArrayList<String>()
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {    //筛选出未被允许的权限集合
                    notAllowPermissions.add(permission)
                }
            }
            if (notAllowPermissions.size > 0) {
                activity.requestPermissions(permissions, requestCode)
                return false
            }
        } else {
            return true
        }
        return true
    }


    //申请权限的结果，授权或者拒绝
    fun solvePermissionRequestResult(requestCode: Int, grantResults: IntArray?) {
        // A null or empty result (an interrupted request) counts as refused.
        if (grantResults != null && grantResults.size != 0) {
            //只要有一项权限被拒绝，即视为未授权
            var isAllow = true
            // Every entry is checked, so a result of [GRANTED, DENIED] yields false.
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    isAllow = false
                }
            }
            mPermissionRequestListener.onPermissionResult(requestCode, isAllow)
        } else {
            mPermissionRequestListener.onPermissionResult(requestCode, false)
        }
    }


    //弹窗提示用户授予权限
    fun showAlertDialog(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.runOnUiThread {
            val alertDialogBuilder = AlertDialog.Builder(activity)
            alertDialogBuilder.setTitle(activity.resources.getString(R.string.tip))
            alertDialogBuilder.setMessage(activity.resources.getString(R.string.agree_permission))
            // The dialog cannot be dismissed, so the user must pick a button; Cancel ends the
            // whole process.
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setNegativeButton(activity.resources.getString(R.string.cancel)) { dialog, which ->  // 点击拒绝后，退出游戏
                dialog.dismiss()
                exitProcess(0)
            }
            alertDialogBuilder.setPositiveButton(activity.resources.getString(R.string.confirm)) { dialog, which ->  //点击确认后，重新申请权限
                dialog.dismiss()
                // Confirm re-runs the check. Success is reported at once only when everything is
                // already granted; otherwise a new system request starts and its answer arrives
                // through the system callback instead.
                if (checkNotAllowPermission(activity, permissions, requestCode))
                    mPermissionRequestListener.onPermissionRequestSuccess()
            }
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }
    }

    interface PermissionRequestListener {
        /**
         * 申请权限成功
         */
        fun onPermissionRequestSuccess()

        /**
         * 权限授权的结果：true表示授权成功 false表示授权失败
         *
         * @param isAllow
         */
        fun onPermissionResult(requestCode: Int, isAllow: Boolean)
    }

}
