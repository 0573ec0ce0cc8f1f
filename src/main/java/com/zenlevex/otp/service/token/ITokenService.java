/*
 * Declares persistence for tokens: whole-record insert and update, delete or select by a raw
 * condition string, and single-column changes keyed by the token value, all signalling database
 * failure through SQLException.
 */
package com.zenlevex.otp.service.token;

import android.database.SQLException;

import com.zenlevex.otp.entity.Token;

import java.util.List;

public interface ITokenService {
	
    public void insert(Token token) throws SQLException;
	
    public void delete(String condition) throws SQLException;
	
    public void update(Token token) throws SQLException;
	
    public List<Token> select(String condition) throws SQLException;
	
    /**
     * Meant to yield one matching token, or null when nothing matches.
     */
    public Token findTkn(String condition) throws SQLException;
	
    public void deleteTkn(String token) throws SQLException;
	
    public void updateTknPubkey(String token, String pubkey) throws SQLException;
	
    public void updateAuthnum(String token, String authnum) throws SQLException;
	
    public void updateTknName(Token token) throws SQLException;
	
    public void saveTknName(String tknname, String tokenId) throws SQLException;
}
