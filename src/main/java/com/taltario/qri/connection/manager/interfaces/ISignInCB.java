/*
 * Sign-in result arrives as an int code, and sign-out carries nothing.
 */
package com.taltario.qri.connection.manager.interfaces;

public interface ISignInCB {
	public void signInCB (int result);
	public void signOutCB();
}
