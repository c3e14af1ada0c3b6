/*
 * Static lists hold the registered listeners, and each on* method calls every listener of its kind
 * in registration order on the caller's thread. Adding the same listener twice makes it called
 * twice, and one remove drops only its first occurrence.
 */
package com.taldetor.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners about login and logout. The lists are shared by every screen, so
 * removeAll drops the listeners of all of them.
 */
public class SessionEvents {

	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		mLogoutListeners.remove(listener);
	}

	public static void removeAll() {
		mAuthListeners.clear();
		mLogoutListeners.clear();
	}

	public static void onLoginSuccess() {
		// Listeners must not add or remove listeners from inside a callback: the list is being
		// iterated, and the change would throw ConcurrentModificationException.
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {

		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
