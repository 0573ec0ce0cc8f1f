package com.zenlevex.otp.entity;

/**
 * 配置 (table otpconfig); a new row allows 5 PIN and answer retries, a 60 s lock life and a 60 s re-lock timeout.
 */
public class OtpConfig {
	private int id;
	private String version;
	private String copyRight;
	private String udid;
	private long gmtDrift;
	private int succSyncTime;
	private String initpin;
	private int isroot;
	private int autocalibration;
	private int iswificalibration;
	private int passwordRetry = 5;
	private int passwordCurrentRetry = 5;
	private long passwordLockTime;
	private int passwordLockLife = 60;
	private int passwordLockTimes;
	private int lockCustom;
	private int answerRetry = 5;
	private int answerCurrentRetry = 5;
	private long answerLockTime;
	private int checkpwdtime = 60;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCopyRight() {
		return copyRight;
	}

	public void setCopyRight(String copyRight) {
		this.copyRight = copyRight;
	}

	public String getUdid() {
		return udid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public long getGmtDrift() {
		return gmtDrift;
	}

	public void setGmtDrift(long gmtDrift) {
		this.gmtDrift = gmtDrift;
	}

	public int getSuccSyncTime() {
		return succSyncTime;
	}

	public void setSuccSyncTime(int succSyncTime) {
		this.succSyncTime = succSyncTime;
	}

	public String getInitpin() {
		return initpin;
	}

	public void setInitpin(String initpin) {
		this.initpin = initpin;
	}

	public int getIsroot() {
		return isroot;
	}

	public void setIsroot(int isroot) {
		this.isroot = isroot;
	}

	public int getAutocalibration() {
		return autocalibration;
	}

	public void setAutocalibration(int autocalibration) {
		this.autocalibration = autocalibration;
	}

	public int getIswificalibration() {
		return iswificalibration;
	}

	public void setIswificalibration(int iswificalibration) {
		this.iswificalibration = iswificalibration;
	}

	public int getPasswordRetry() {
		return passwordRetry;
	}

	public void setPasswordRetry(int passwordRetry) {
		this.passwordRetry = passwordRetry;
	}

	public int getPasswordCurrentRetry() {
		return passwordCurrentRetry;
	}

	public void setPasswordCurrentRetry(int passwordCurrentRetry) {
		this.passwordCurrentRetry = passwordCurrentRetry;
	}

	public long getPasswordLockTime() {
		return passwordLockTime;
	}

	public void setPasswordLockTime(long passwordLockTime) {
		this.passwordLockTime = passwordLockTime;
	}

	public int getPasswordLockLife() {
		return passwordLockLife;
	}

	public void setPasswordLockLife(int passwordLockLife) {
		this.passwordLockLife = passwordLockLife;
	}

	public int getPasswordLockTimes() {
		return passwordLockTimes;
	}

	public void setPasswordLockTimes(int passwordLockTimes) {
		this.passwordLockTimes = passwordLockTimes;
	}

	public int getLockCustom() {
		return lockCustom;
	}

	public void setLockCustom(int lockCustom) {
		this.lockCustom = lockCustom;
	}

	public int getAnswerRetry() {
		return answerRetry;
	}

	public void setAnswerRetry(int answerRetry) {
		this.answerRetry = answerRetry;
	}

	public int getAnswerCurrentRetry() {
		return answerCurrentRetry;
	}

	public void setAnswerCurrentRetry(int answerCurrentRetry) {
		this.answerCurrentRetry = answerCurrentRetry;
	}

	public long getAnswerLockTime() {
		return answerLockTime;
	}

	public void setAnswerLockTime(long answerLockTime) {
		this.answerLockTime = answerLockTime;
	}

	public int getCheckpwdtime() {
		return checkpwdtime;
	}

	public void setCheckpwdtime(int checkpwdtime) {
		this.checkpwdtime = checkpwdtime;
	}
}
