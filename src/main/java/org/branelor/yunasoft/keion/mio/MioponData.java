/*
 * Holds the whole reply of the coupon and usage APIs: a return code plus coupon and packet-log
 * lists. Callers read these through getters. Only couponInfo can be replaced afterwards, through
 * its setter.
 */
package org.branelor.yunasoft.keion.mio;

import java.util.List;

/**
 * クーポン情報APIとデータ利用量APIのレスポンス全体を雑にデシリアライズするクラス.
 */
public class MioponData {
    private String returnCode;
    private List<CouponInfo> couponInfo;
    private List<PacketLogInfo> packetLogInfo;

    public String getReturnCode() {
        return returnCode;
    }

    public List<CouponInfo> getCouponInfo() {
        return couponInfo;
    }

    public void setCouponInfo(List<CouponInfo> couponInfo) {
        this.couponInfo = couponInfo;
    }

    public List<PacketLogInfo> getPacketLogInfo() {
        return packetLogInfo;
    }

}
