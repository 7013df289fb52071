// Stand-in for the channel SDK's payment result (the real SDK can't be had here).
package com.jiuwangame.clustersdk.bean;

public class PayInfo {
    public String productId;
    public String thirdOrderNo;
    public String totalPrice;

    public PayInfo(String productId, String thirdOrderNo, String totalPrice) {
        this.productId = productId;
        this.thirdOrderNo = thirdOrderNo;
        this.totalPrice = totalPrice;
    }
}
