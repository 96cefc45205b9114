/*
 * Holds static identifiers and mode switches for use elsewhere; every field is public, static and
 * non-final, so any code can change them at run time.
 */
package com.obratia;

public class ObratiaVar {
	
	public static String ZONG_AUTHORITY = "com.obratia.provider.persistence.031611_134143435";
	public static String APP_NAME = "ObraTia_GameMIDlet_031611_134143435";
	public static String ZONG_INTENT = "com.obratia.zong.intent.031611_134143435";
	public static String APP_DETAIL_NAME = "FlowerShower";
	
	public static boolean simulationMode = false;
	public static boolean debugMode = false;
	
	public static boolean directPlayMode = false;
	
	public static String OBRATIA_APP_TYPE = "2";
	public static String OBRATIA_UPLOADER = "exampleuploader";
	
}
