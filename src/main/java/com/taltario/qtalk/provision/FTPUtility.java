/*
 * Declares a public class in the provision package that has no fields or methods.
 */
package com.taltario.qtalk.provision;

public class FTPUtility {

}
