/*
 * Holds one coupon-info API response as plain fields with getters and setters, so a deserializer
 * can fill it by property name. Nested lists carry HdoInfo, HduInfo and Coupon items. Setters
 * store values as given, with no checks or copies, and unset fields stay null or 0.
 */
package org.branelor.yunasoft.keion.mio;

import java.util.List;

/**
 * クーポン情報APIのレスポンスからデータを雑にデシリアライズするクラス.
 */
public class CouponInfo {
    private String hddServiceCode;
    private String plan;
    private int couponSum;
    private List<HdoInfo> hdoInfo;
    private List<HduInfo> hduInfo;
    private List<Coupon> coupon;
    private int remains;
    private List<Object> history;

    public String getHddServiceCode() {
        return hddServiceCode;
    }

    public void setHddServiceCode(String hddServiceCode) {
        this.hddServiceCode = hddServiceCode;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public int getCouponSum() {
        return couponSum;
    }

    public void setCouponSum(int couponSum) {
        this.couponSum = couponSum;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object.
     */
    public List<HdoInfo> getHdoInfo() {
        return hdoInfo;
    }

    public void setHdoInfo(List<HdoInfo> hdoInfo) {
        this.hdoInfo = hdoInfo;
    }

    public List<HduInfo> getHduInfo() {
        return hduInfo;
    }

    public void setHduInfo(List<HduInfo> hduInfo) {
        this.hduInfo = hduInfo;
    }

    public List<Coupon> getCoupon() {
        return coupon;
    }

    public void setCoupon(List<Coupon> coupon) {
        this.coupon = coupon;
    }

    public int getRemains() {
        return remains;
    }

    public void setRemains(int remains) {
        this.remains = remains;
    }

}
