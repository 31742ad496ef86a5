/*
 * Holds process-wide mutable flags, plus the signed pro-unlock code and the key name that Security
 * checks it under.
 */
package com.belretia.utils;

public class Constants {
	public static boolean fullScreen = true;
	public static boolean tutorialShown = true;
	public static boolean exitApplication = false;
	
	public static String proUnlocked = "";
	public static String proUnlockedKeyName = "dkq3kke39q7a33sm";  
}
