/*
 * Reads the device's wlan0 hardware address and returns it as upper-case, colon-separated hex with
 * no whitespace. getMacAddress calls getMacAddressHighVersion, upper-cases the result with
 * Locale.US, then strips whitespace through removeSpaceString. Every failure along the way ends in
 * an empty string, never null. A second path, getRawMacAddress, reads the sysfs address file for
 * wlan0 and then eth0, and falls back to WifiManager's connection info.
 */
package com.cynorix.msdk.core.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MacAddressUtil extends BaseUtil {
    /**
     * The result is never null. It is empty when there is no wlan0 interface, when that interface
     * has no hardware address, or when enumeration throws. Example: bytes
     * 0x0A,0x1B,0x2C,0x3D,0x4E,0x5F come back as "0A:1B:2C:3D:4E:5F".
     */
    public static String getMacAddress() {
        String result = "";
        String address = "";
        address = getMacAddressHighVersion();
        if (null == address) {
            address = "";
        }
        try {
            // Locale.US keeps upper-casing the same on every device locale. If anything here
            // throws, the address is kept exactly as it was read.
            result = removeSpaceString(address.toUpperCase(Locale.US));
        }catch( Throwable e ){
            result=address;
        }
        if (null == result) {
            result = "";
        }
        return result;
    }

    /**
     * Address sources are tried in a fixed order: the sysfs file for wlan0, then for eth0, then
     * WifiManager. The first non-null value wins.
     */
    private static String getRawMacAddress(Context context) {
        String mcAddr;
        mcAddr = loadAddress("wlan0");
        if (mcAddr != null) {
            return mcAddr;
        }
        mcAddr = loadAddress("eth0");
        if (mcAddr != null) {
            return mcAddr;
        }

        try {
            // fall back to the address reported by WifiManager
            String wifiAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            if (wifiAddress != null) {
                return wifiAddress;
            } else {
                return "";
            }
        }catch(Throwable e){
            return "";
        }

    }

    /**
     * Reads the whole sysfs address file for the interface in chunks of up to 1024 chars. Any
     * error, such as an absent interface, returns an empty string instead of throwing.
     */
    private static String loadAddress(final String interfaceName) {
        try {
            String file = "/sys/class/net/" + interfaceName + "/address";
            StringBuilder stringBuilder = new StringBuilder(1000);
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file), 1024);
            char buf[] = new char[1024];
            int read;
            // read returns -1 at end of file, and only the first read chars of the buffer are
            // appended on each pass.
            while((read = bufferedReader.read(buf)) != -1) {
                String content = String.valueOf(buf,0,read);
                stringBuilder.append(content);
            }
            bufferedReader.close();
            return stringBuilder.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * \s removes spaces, tabs and line breaks. A null input gives an empty string.
     */
    private static String removeSpaceString(final String inputString) {
        String outputString = "";
        if (null == inputString) {
            return outputString;
        }

        outputString = inputString.replaceAll("\\s","");
        if(TextUtils.isEmpty(outputString))
        {
            outputString="";
        }
        return outputString;
    }

    /**
     * Only the interface named wlan0, compared case-insensitively, is used, and the method returns
     * at the first match. It returns an empty string on a null hardware address, when no interface
     * matches, or when any exception occurs.
     */
    public static String getMacAddressHighVersion() {
        String macSerial = "";

        try {
            // If getNetworkInterfaces returns null, Collections.list throws. The catch below
            // handles that, so the method returns an empty string.
            List<NetworkInterface> interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface networkInterface : interfaceList){
                if(!networkInterface.getName().equalsIgnoreCase("wlan0")){
                    continue;
                }
                byte[] addressBytes = networkInterface.getHardwareAddress();
                if (addressBytes == null) {
                    return macSerial;
                }
                StringBuilder buffer = new StringBuilder();

                for(byte addressByte : addressBytes){
                    // %02X prints a negative byte as its unsigned value, so byte -1 becomes "FF:".
                    buffer.append(String.format("%02X:", addressByte));
                }

                // Drops the trailing colon. An empty byte array skips this step and yields an
                // empty string.
                if(buffer.length() > 0){
                    buffer.deleteCharAt(buffer.length() - 1);
                }
                return buffer.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return macSerial;
    }

}
