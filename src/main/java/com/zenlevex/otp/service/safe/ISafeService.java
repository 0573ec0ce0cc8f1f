/*
 * Contract for storing, reading and updating OtpSafe records; each method is declared to throw
 * Android's SQLException, and find turns a selection string into one record.
 */
package com.zenlevex.otp.service.safe;

import android.database.SQLException;

import com.zenlevex.otp.entity.OtpSafe;

import java.util.List;

public interface ISafeService {

	public void save(OtpSafe otpsafe) throws SQLException ;
	
	public void delete() throws SQLException ;
	
	public OtpSafe find(String selection) throws SQLException;
	
	public List<OtpSafe> select(String selection) throws SQLException ;
	
	public void setSafeQuestion(OtpSafe otpsafe) throws SQLException ;
	
	public void updateSafeObj(OtpSafe otpsafe) throws SQLException ;
	
}
