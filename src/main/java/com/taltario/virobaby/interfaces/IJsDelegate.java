package com.taltario.virobaby.interfaces;

/**
 * 
 * Evaluates a script on the JS side.
 * 
 */
public interface IJsDelegate {
	public void evalJS(String js_script);
}
