package com.melrarel.applock;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest 
{
	
	public static final class permission 
	{
		/**
		 * Custom permission name for cloud-to-device messaging, scoped to this package.
		 */
		public static final String C2D_MESSAGE="com.melrarel.applock.permission.C2D_MESSAGE";
        
    }
    
    
}
