package com.zenlevex.otp.service.token;

import android.database.SQLException;

import com.zenlevex.otp.entity.Token;

import java.util.List;

public interface ITokenService {
	
    public void insert(Token Token) throws SQLException;
	
    public void delete(String Token) throws SQLException;
	
    public void update(Token Token) throws SQLException;
	
    public List<Token> select(String Token) throws SQLException;
	
    public Token findTkn(String Token) throws SQLException;
	
    public void deleteTkn(String Token) throws SQLException;
	
    public void updateTknPubkey(String Token, String Token1) throws SQLException;
	
    public void updateAuthnum(String Token, String authnum) throws SQLException;
	
    public void updateTknName(Token Token) throws SQLException;
	
    public void saveTknName(String sql, String Token) throws SQLException;
}
