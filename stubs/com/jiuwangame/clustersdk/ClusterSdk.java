// Stand-in for the channel SDK ClusterSdk (sign-in and billing service, not rebuilt here).
// It signs in only the account that someone outside the app (a test, or the start run doing the
// user's part) has signed in with signIn, answers every payment unpaid unless a test's own call
// set it paid, and keeps what the app reports where a caller can read it.
package com.jiuwangame.clustersdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jiuwangame.clustersdk.bean.LoginResultBean;
import com.jiuwangame.clustersdk.bean.PayInfo;
import com.jiuwangame.clustersdk.listener.GameListener;

import java.util.ArrayList;
import java.util.List;

public final class ClusterSdk {
    public static String appKey;
    public static String deviceInfo;
    public static final List<String> roleInfo = new ArrayList<>();
    public static final List<String> levelUps = new ArrayList<>();
    public static final List<String> events = new ArrayList<>();
    private static GameListener listener;
    private static LoginResultBean account;
    private static boolean paid;

    private ClusterSdk() {
    }

    /** The user's part: the account that the next login answers with. */
    public static void signIn(String slug, String token, String nickName) {
        account = new LoginResultBean(slug, token, nickName);
    }

    /** Only a test's own call may make payments succeed. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void reset() {
        appKey = null;
        deviceInfo = null;
        listener = null;
        account = null;
        paid = false;
        roleInfo.clear();
        levelUps.clear();
        events.clear();
    }

    public static void init(Context context, String key) {
        appKey = key;
    }

    public static void initListener(Activity activity, GameListener gameListener) {
        listener = gameListener;
    }

    public static void uploadDeviceInfo(Activity activity) {
        deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.SDK_INT;
    }

    public static void login(Activity activity) {
        if (listener == null) {
            return;
        }
        if (account == null) {
            listener.loginFail();
        } else {
            listener.loginSuccess(account);
        }
    }

    public static void pay(Activity activity, String totalPrice, String productId, String giftId,
                           String thirdOrderNo, String roleId, String roleName, String balance,
                           String vipLevel, String callbackUrl, String extraInfo, int icon) {
        if (listener == null) {
            return;
        }
        if (paid) {
            listener.paySuccess(new PayInfo(productId, thirdOrderNo, totalPrice));
        } else {
            listener.payFail("unpaid " + productId);
        }
    }

    public static void logout(Activity activity) {
        account = null;
        events.add("logout");
        if (listener != null) {
            listener.logoutCallback(true);
        }
    }

    public static void uploadRoleInfo(String serverName, String userName) {
        roleInfo.add(serverName + "|" + userName);
    }

    public static void uploadRoleLevelUp(String serverName, String userName, String userLevel) {
        levelUps.add(serverName + "|" + userName + "|" + userLevel);
    }

    public static void onCreate(Activity activity) {
        events.add("onCreate");
    }

    public static void onStart(Activity activity) {
        events.add("onStart");
    }

    public static void onResume(Activity activity) {
        events.add("onResume");
    }

    public static void onPause(Activity activity) {
        events.add("onPause");
    }

    public static void onStop(Activity activity) {
        events.add("onStop");
    }

    public static void onRestart(Activity activity) {
        events.add("onRestart");
    }

    public static void onDestroy(Activity activity) {
        events.add("onDestroy");
    }

    public static void handleIntent(Intent intent) {
        events.add("handleIntent:" + intent.getAction());
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        events.add("onActivityResult:" + requestCode + ":" + resultCode);
    }
}
