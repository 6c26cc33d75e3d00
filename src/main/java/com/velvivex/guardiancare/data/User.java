/*
 * Sends account changes and activation to the server through Network and reports each outcome.
 * editNickname and changePassword both post under the EDITUSER command to "auth/edituser". On
 * error 0 their handlers copy the new value into Network's session, then every registered observer
 * receives the command and error code. Because both edits share one command, an observer cannot
 * tell them apart by command alone. activateUser is static and reports only to the observer passed
 * to it, not to the registered list.
 */
package com.velvivex.guardiancare.data;

import com.velvivex.guardiancare.network.Network;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class User {	
	public interface UserChangeObserver {
		void onResult(RequestCommand command, int error);
	}

	private ArrayList<UserChangeObserver> mObservers = new ArrayList<UserChangeObserver>();

	public void addObserver(UserChangeObserver observer) {
		mObservers.add(observer);
	}

	public void removeObserver(UserChangeObserver observer) {
		mObservers.remove(observer);
	}

	private void notifyResult(RequestCommand command, int error) {
		Iterator<UserChangeObserver> iter = mObservers.iterator();
		while (iter.hasNext()) {
			UserChangeObserver observer = iter.next();
			observer.onResult(command, error);
		}
	}
	
	public void editNickname(String newNickname)
	{
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("firstname", newNickname);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		Network.getInstance().postDataTask(RequestCommand.EDITUSER.getCommand(), 
				"auth/edituser", obj, new EditNicknameRes(newNickname));
	}
	
	public void changePassword(String newPassword)
	{
		JSONObject obj = new JSONObject();
		
		try {
			// The password Network holds goes out as the old one, and Network keeps it until the
			// server reports success, so a failed change can be retried with the same old
			// password.
			obj.put("oldpassword", Network.getInstance().getPassword());
			obj.put("password", newPassword);			
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		Network.getInstance().postDataTask(RequestCommand.EDITUSER.getCommand(), 
				"auth/edituser", obj, new ChangePasswordRes(newPassword));
	}
	
	private class EditNicknameRes implements Network.OnOpResult {
		private String mNewNickname;

		public EditNicknameRes(String newNickname) {
			mNewNickname = newNickname;
		}
		
		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			// On failure the nickname held by Network is left unchanged; observers are told either
			// way.
			if (error == 0) {
				Network.getInstance().setNickName(mNewNickname);
			}
			
			notifyResult(RequestCommand.valueOf(protocol), error);
		}
	}
	
	private class ChangePasswordRes implements Network.OnOpResult {
		private String mNewPassword;

		public ChangePasswordRes(String newPassword) {
			mNewPassword = newPassword;
		}
		
		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			if (error == 0) {
				Network.getInstance().setPassword(mNewPassword);
			}
			
			notifyResult(RequestCommand.valueOf(protocol), error);
		}
	}
	
	public static void activateUser(UserChangeObserver observer)
	{
		JSONObject obj = new JSONObject();
		
		try {
			// The account is identified by the user name Network currently holds.
			obj.put("username", Network.getInstance().getUserName());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		Network.getInstance().postDataTask(RequestCommand.ACTIVATEUSER.getCommand(), 
				"auth/service", obj, new ActivateUserRes(observer));
	}
	
	private static class ActivateUserRes implements Network.OnOpResult {
		private UserChangeObserver mObserver;

		public ActivateUserRes(UserChangeObserver observer) {
			mObserver = observer;
		}
		
		@Override
		public void onOpResult(String protocol, JSONObject jsonObj, int error) {
			// Every outcome, success or failure, goes only to the observer given to activateUser.
			mObserver.onResult(RequestCommand.valueOf(protocol), error);
		}
	}
}
