// The account password that goes with the registration code, as kept in the settings.
package com.torberel.client.webalbum;

import com.torberel.utils.AppSettings;

public class ClientCredentials {
	
	/** The stored account password, or "" when none is stored. */
	public static String getPassword() {
		String password = AppSettings.getPassword();
		return password==null ? "" : password;
	}
}
