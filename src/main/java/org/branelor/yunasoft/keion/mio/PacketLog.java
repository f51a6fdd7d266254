/*
 * Plain holder for one usage log entry: a date string and two integer counts, one with coupon and
 * one without. Setters store values without checks.
 */
package org.branelor.yunasoft.keion.mio;

public class PacketLog {
	private String date;
	private int withCoupon;
	private int withoutCoupon;
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public int getWithCoupon() {
		return withCoupon;
	}
	
	public void setWithCoupon(int withCoupon) {
		this.withCoupon = withCoupon;
	}
	
	public int getWithoutCoupon() {
		return withoutCoupon;
	}
	
	public void setWithoutCoupon(int withoutCoupon) {
		this.withoutCoupon = withoutCoupon;
	}
}
