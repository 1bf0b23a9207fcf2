/*
 * Maps the native CPU architecture code to an ABI folder name: 1 gives x86 and 3 gives arm64-v8a,
 * and every other code gives armeabi-v7a.
 */
package com.privotix.unityplugin;

public class CPUArch
{	
	
	public static String getFolderName()
	{
		int arch = DeviceEnvironment.NativeGetCPUArchitecture();

		String str_cpu_arch = "armeabi-v7a";
		if(arch == 1)	{
			str_cpu_arch = "x86";
		}
		else if(arch == 2)	{
			str_cpu_arch = "armeabi-v7a";
		}
		else if(arch == 3)	{
			str_cpu_arch = "arm64-v8a";
		}

		return str_cpu_arch;
	}
    
}
