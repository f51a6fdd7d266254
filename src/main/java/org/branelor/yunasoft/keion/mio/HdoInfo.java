/*
 * Holds one hdoInfo element of the coupon-info response: identifying strings, four boolean flags
 * and a list of PacketLog entries, filled through setters or by a deserializer. Setters store
 * values as given, with no validation. A flag missing from the input stays false, and a missing
 * packetLog stays null.
 */
package org.branelor.yunasoft.keion.mio;

import java.util.List;

/**
 * クーポン情報APIのhdoInfo要素からデータを雑にデシリアライズするクラス.
 */
public class HdoInfo {
    private String hdoServiceCode;
    private String number;
    private String iccid;
    private boolean regulation;
    private boolean sms;
    private boolean voice;
    private boolean couponUse;
    private List<PacketLog> packetLog;

    public String getHdoServiceCode() {
        return hdoServiceCode;
    }

    public void setHdoServiceCode(String hdoServiceCode) {
        this.hdoServiceCode = hdoServiceCode;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    /**
     * Boolean getters use the get prefix rather than is, so bean-style tools see properties named
     * regulation, sms, voice and couponUse.
     */
    public boolean getRegulation() {
        return regulation;
    }

    public void setRegulation(boolean regulation) {
        this.regulation = regulation;
    }

    public boolean getSms() {
        return sms;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public boolean getVoice() {
        return voice;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    public boolean getCouponUse() {
        return couponUse;
    }

    public void setCouponUse(boolean couponUse) {
        this.couponUse = couponUse;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PacketLog> getPacketLog() {
        return packetLog;
    }

    public void setPacketLog(List<PacketLog> packetLog) {
        this.packetLog = packetLog;
    }

}
