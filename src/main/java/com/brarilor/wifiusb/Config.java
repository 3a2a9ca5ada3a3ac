/*
 * Holds the addresses of the update service and update notice as changeable static strings.
 */
package com.brarilor.wifiusb;

public class Config {
	/**
     * 自动更新软件
     */
    public static String updateurl="http://www.toolsite.example/wifiusb/update.php";
    
    /**
     * 更新公告
     */
    public static String updatemsg="http://www.toolsite.example/wifiusb/updatemsg.php";
}
