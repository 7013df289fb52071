// Stand-in for the channel SDK's login result (the real SDK can't be had here).
package com.jiuwangame.clustersdk.bean;

public class LoginResultBean {
    public String slug;
    public String token;
    public String nick_name;

    public LoginResultBean(String slug, String token, String nick_name) {
        this.slug = slug;
        this.token = token;
        this.nick_name = nick_name;
    }
}
