/*
 * One static field shared across the whole process. Readers must handle null as well as an empty
 * collection.
 */
package com.calmevio.droidmaster.utils;

import java.util.Collection;

/**
 * The runtime permissions the app still has to ask for; null while none are listed.
 */
public class PermissionRegistry {
	public static Collection<String> requestedPermissions;
}
