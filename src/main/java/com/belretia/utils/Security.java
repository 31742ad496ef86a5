/*
 * Builds and checks signed codes, each made of 20 hex characters of an MD5 digest followed by the
 * plain value. The digest covers the key, the value, a fixed suffix and, when device-specific, the
 * device ID. Getters split a code, recompute the digest and return the value only on a match, and
 * otherwise return 0 or the empty string. setDeviceId must run first, because device-specific
 * hashes read the shared static ID.
 */
package com.belretia.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {
	
	private static String deviceId;
	
	// Salt appended to every hashed value
	private static String getPK() {
		// Returns one of two fixed literals, chosen by comparing a third literal's length with 80.
		// Every hash includes this result, so editing any of the three literals invalidates all
		// stored codes.
		return "jANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqG569KeMFRDJQFZSPzy/".length()>80?	
				"OXTgUQPuNVfTHHpOK3QWnOmrjDAXNmRenYjKz1urSOEgRxwOu0weLv8KKZAMWt131GVid4SENaFGQCn/Gzwyox1ukBYt4kHQw" +
				"IDAQABMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqG569KeMFRDJQFZSPzy/5CdhsoehZ9oasjesPqk/5Ej1QjhL" +
				"3B3wOeUHdN/5yW9PXaOpaHojTw059HcNkY+VW1W3js+GL5j2nKZc7Cf30PyPafLs5FhGiVfUyHnwaQ/ZI0WqpdxaUo6vXUrj" +
				"18NlKd2UcOd4RRGQjLMy3J76AK83teWD6FsEqY41X0mj/qPuZlMSE0O1Sd7H9LCFympB9zT14Bm/JCNH5W9EcbGoF0xiUD1b" +
				"0PiWl"
				:
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqG569KeMFRDJQFZSPzy/5CdoibqhZ9oxdpLLPqk/5Ej1QjhL" +
				"3B3wOeUHdN/5yW9PXaOpaHojTw059HcNkY+VW1W3js+GL5j2nKZc7Cf30PyPafLs5FhGiVfUyHnwaQ/ZI0WqpdxaUo6vXUrj" +
				"18NlKd2UcOd4RRGQjLMy3J76AK83teWD6FsEqY41X0mj/qPuZlMSE0O1Sd7H9LCFympB9zT14Bm/JCNH5W9EcbGoF0xiUD1b" +
				"0PiWlOXTgUQPuNVfTHHpOK3QWnOmrjDAXNmRenYjKz1urSOEgRxwOu0weLv8KKZAMWt131GVid4SENaFGQCn/Gzwyox1ukBYt" +
				"4kHQwIDAQABcom.belretia";
		
	}

	public static void setDeviceId(String deviceId){
		Security.deviceId = deviceId;
	}
	
	/**
	 * BigInteger's hex form drops leading zeros. Keeping characters 2 to 21 normally yields a
	 * 20-character hash. If MD5 is unavailable, the result is the empty string. An unset device ID
	 * is appended as the text null.
	 */
	private static String generateMD5(String data, Boolean isDeviceSpecific){
		String MD5 = "";		
		data+=getPK();
		if(isDeviceSpecific){
			data+=deviceId;		
		}
		try{
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(data.getBytes(),0,data.length());
			MD5 = new BigInteger(1,digest.digest()).toString(16).substring(2,22);
		}
		catch(NoSuchAlgorithmException ex){
			
		}
		return MD5;
	}
	
	/**
	 * A hash of 5 to 20 characters is compared with the same-length prefix of a fresh hash, so
	 * shorter inputs check fewer characters. Anything under 5 characters fails.
	 */
	private static boolean verifyKeyMD5(String data, String hash, Boolean isDeviceSpecific){
		if(hash.length()<5)
		{
			return false;
		}
		else
		{
			String newHash = generateMD5(data, isDeviceSpecific).substring(0, hash.length());
			return newHash.equals(hash);			
		}
	}
	
	// signing methods
	public static int getQuantityFromMD5(String key, String md5code){
		return getQuantityFromMD5(key, md5code, true);
	}
	
	/**
	 * For example, hash+"42" yields 42 if the hash matches key+"42". A non-numeric tail parses as
	 * 0 and is checked as key+"0". Short, empty or unmatched codes also give 0, so a stored zero
	 * looks the same as a missing code.
	 */
	public static int getQuantityFromMD5(String key, String md5code, Boolean isDeviceSpecific){
		if(md5code.length()>20){
			int result = 0;
			try{
				result = Integer.parseInt(md5code.substring(20, md5code.length()));
			}
			catch(NumberFormatException ex){
				
			}
			String goodHash = md5code.substring(0, 20);
			if(verifyKeyMD5(key+result, goodHash, isDeviceSpecific))
				return result;
		}
		return 0;
	}
	
	public static String getMD5ForQuantity(String key, int quantity){
		return getMD5ForQuantity(key, quantity, true);
	}
	
	public static String getMD5ForQuantity(String key, int quantity, boolean isDeviceSpecific){
		String passHash = generateMD5(key+quantity, isDeviceSpecific);
		return passHash + quantity;
	}
	
	public static String getStringFromMD5(String key, String md5code){
		if(md5code.length()>20){
			String result = "";
			result = md5code.substring(20, md5code.length());
			String goodHash = md5code.substring(0, 20);
			if(!verifyKeyMD5(key+result, goodHash, true))
				return "";
			else
				return result;
		}
		return "";
	}

	public static String getMD5ForString(String key, String string){
		String passHash = generateMD5(key+string, true);
		return passHash+string;
	}
	
	//friends requests
	public static String getFriendsRequestCode(){
		String reqPass = generateMD5("friendsCodeSeedOne", true);
		return reqPass.substring(0, 6);
	}
	
	/**
	 * The expected response is built without the device ID, so another device can derive it from
	 * the 6-character request code alone.
	 */
	public static boolean validateFriendsResponseCode(String code){
		return verifyKeyMD5("friendsCodeSeedTwo"+getFriendsRequestCode(), code, false);
	}
	
	public static boolean isProUnlocked(){
		// The empty default fails verification and yields 0, which means not unlocked.
		return Security.getQuantityFromMD5(Constants.proUnlockedKeyName, Constants.proUnlocked, true)==1;
	}
}
