/*
 * A data holder for one token row, read and written through plain getters and setters with no
 * checks or conversions. Every int starts at 0 and every string at null until its setter runs.
 */
package com.zenlevex.otp.entity;

/**
 * 令牌 (table otptoken); status is one of Constant.OTPTOKEN_*.
 */
public class Token {
	private int id;
	/**
	 * The serial: TknLvAdapter and TknInfoLvAdapter show it beside tknname, and User.tokenName
	 * holds the same value for a bound user.
	 */
	private String token;
	private String pubkey;
	private int type;
	private int otpLen;
	private int aigID;
	private int authnum;
	private int validdate;
	private int intervaltime;
	private int begintime;
	/**
	 * The display name, which TknLvAdapter puts into the row's name view.
	 */
	private String tknname;
	private String crsuite;
	private String signsuite;
	private String cvssuite;
	private String actCode;
	private String actPwd;
	/**
	 * A Token built without setStatus reports 0 here, like every other int field.
	 */
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPubkey() {
		return pubkey;
	}

	public void setPubkey(String pubkey) {
		this.pubkey = pubkey;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOtpLen() {
		return otpLen;
	}

	public void setOtpLen(int otpLen) {
		this.otpLen = otpLen;
	}

	public int getAigID() {
		return aigID;
	}

	public void setAigID(int aigID) {
		this.aigID = aigID;
	}

	public int getAuthnum() {
		return authnum;
	}

	public void setAuthnum(int authnum) {
		this.authnum = authnum;
	}

	public int getValiddate() {
		return validdate;
	}

	public void setValiddate(int validdate) {
		this.validdate = validdate;
	}

	public int getIntervaltime() {
		return intervaltime;
	}

	public void setIntervaltime(int intervaltime) {
		this.intervaltime = intervaltime;
	}

	public int getBegintime() {
		return begintime;
	}

	public void setBegintime(int begintime) {
		this.begintime = begintime;
	}

	public String getTknname() {
		return tknname;
	}

	public void setTknname(String tknname) {
		this.tknname = tknname;
	}

	public String getCrsuite() {
		return crsuite;
	}

	public void setCrsuite(String crsuite) {
		this.crsuite = crsuite;
	}

	public String getSignsuite() {
		return signsuite;
	}

	public void setSignsuite(String signsuite) {
		this.signsuite = signsuite;
	}

	public String getCvssuite() {
		return cvssuite;
	}

	public void setCvssuite(String cvssuite) {
		this.cvssuite = cvssuite;
	}

	public String getActCode() {
		return actCode;
	}

	public void setActCode(String actCode) {
		this.actCode = actCode;
	}

	public String getActPwd() {
		return actPwd;
	}

	public void setActPwd(String actPwd) {
		this.actPwd = actPwd;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
