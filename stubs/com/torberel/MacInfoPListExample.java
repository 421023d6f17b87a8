/*
 * Example: plays the Mac installer's part for MacInfoPList, using the installer stand-in in
 * stubs/com/zerog. Usage: MacInfoPListExample <install dir> <application name>
 */
package com.torberel;

import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MacInfoPListExample {

	public static void main(String[] args) throws IOException, InstallException {
		if (args.length != 2) {
			System.err.println("Usage: MacInfoPListExample <install dir> <application name>");
			System.exit(2);
		}
		File plist = new File(args[0], args[1] + ".app" + File.separator + "Contents" + File.separator + "Info.plist");
		if (!plist.exists()) System.out.println("No file " + plist + " (the action will leave it alone)");

		// The variables the action reads. The installer played here is the Mac one, so os.name is
		// given as a Mac's; on any other system the action does nothing.
		InstallerProxy ip = new InstallerProxy();
		ip.setVariable("prop.os.name", "Mac OS X");
		ip.setVariable("USER_INSTALL_DIR", args[0]);
		ip.setVariable("APPLICATION_NAME", args[1]);

		MacInfoPList action = new MacInfoPList();
		System.out.println("Install: " + action.getInstallStatusMessage());
		action.install(ip);
		if (plist.exists()) System.out.print(new String(Files.readAllBytes(plist.toPath())));
		// The action's uninstall step leaves Info.plist as it is.
		System.out.println("Uninstall: " + action.getUninstallStatusMessage());
		action.uninstall(new UninstallerProxy());
	}
}
