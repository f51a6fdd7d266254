/*
 * Plain holder for a usage log summary: an integer total, a service code string, and lists of
 * HdoInfo and HduInfo entries. Setters keep the given list references and getters return them, so
 * a change to a list shows through both.
 */
package org.branelor.yunasoft.keion.mio;

import java.util.List;

public class PacketLogInfo {
	private int packetLogSum;
	private String hddServiceCode;
	private List<HdoInfo> hdoInfo;
	private List<HduInfo> hduInfo;
	
	public String getHddServiceCode() {
		return hddServiceCode;
	}
	
	public void setHddServiceCode(String hddServiceCode) {
		this.hddServiceCode = hddServiceCode;
	}
	
	public int getPacketLogSum() {
		return packetLogSum;
	}
	
	public void setPacketLogSum(int packetLogSum) {
		this.packetLogSum = packetLogSum;
	}
	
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
}
