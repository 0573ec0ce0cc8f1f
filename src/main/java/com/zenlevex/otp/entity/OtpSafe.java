/*
 * Holds one row of the lock settings: the lock type and the strings kept with it.
 * FingerprintEnrollmentHelper reads the type and rewrites 3 to 1.
 */
package com.zenlevex.otp.entity;

/**
 * 安全设置 (table otpsafe); safetype 0 none, 1 PIN, 2 gesture, 3 fingerprint.
 */
public class OtpSafe {
	private int id;
	private int safetype;
	private String safepwd;
	/**
	 * Question and answer start as empty strings, so their getters return "" rather than null
	 * until a setter runs.
	 */
	private String question = "";
	private String answer = "";
	private String checksumkey;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSafetype() {
		return safetype;
	}

	public void setSafetype(int safetype) {
		this.safetype = safetype;
	}

	public String getSafepwd() {
		return safepwd;
	}

	public void setSafepwd(String safepwd) {
		this.safepwd = safepwd;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getChecksumkey() {
		return checksumkey;
	}

	public void setChecksumkey(String checksumkey) {
		this.checksumkey = checksumkey;
	}
}
