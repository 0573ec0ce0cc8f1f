/*
 * Declares storage of user-to-token pairs: insert or delete a pair, list user names or token names
 * matching a condition, fetch one user, and delete by user name or by a raw condition.
 */
package com.zenlevex.otp.service.user;

import android.database.SQLException;

import com.zenlevex.otp.entity.User;

import java.util.List;

public interface IUserService {
	
    public void insert(User user) throws SQLException;
	
    public void delete(User user) throws SQLException;
	
    public List<String> select(String condition) throws SQLException;
	
    public User selectUser(String condition) throws SQLException;
	
    public List<String> selectTokenByUser(String condition) throws SQLException;

    public void deleteUser(String userName) throws SQLException;
	
    public void deleteAll(String condition) throws SQLException;
}
