/*
 * Holds the volume, expiry and type of one coupon, exposed only through getters. There are no
 * setters or constructor, so the fields are filled by deserialization.
 */
package org.branelor.yunasoft.keion.mio;

/**
 * クーポン情報APIのcoupon要素からデータを雑にデシリアライズするクラス.
 */
public class Coupon {
    private int volume;
    private String expire;
    private String type;

    public int getVolume() {
        return volume;
    }

    public String getExpire() {
        return expire;
    }

    public String getType() {
        return type;
    }

}
