// Stand-in for the channel SDK's callback interface (the real SDK can't be had here).
package com.jiuwangame.clustersdk.listener;

import com.jiuwangame.clustersdk.bean.LoginResultBean;
import com.jiuwangame.clustersdk.bean.PayInfo;

public interface GameListener {
    void loginSuccess(LoginResultBean data);

    void loginFail();

    void payFail(String msg);

    void identifySuc(LoginResultBean data);

    void paySuccess(PayInfo info);

    void identifyCancel();

    void identifyFail(int code, String msg);

    void logoutCallback(boolean result);
}
