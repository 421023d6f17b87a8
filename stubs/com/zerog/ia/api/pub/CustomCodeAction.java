/*
 * Plain stand-in for the InstallAnywhere installer host API (com.zerog.ia.api.pub), which is not
 * served: the base class of a custom code action that the installer runs at install and uninstall.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {

	/** Runs the action during installation. */
	public abstract void install(InstallerProxy ip) throws InstallException;

	/** Runs the action during uninstallation. */
	public abstract void uninstall(UninstallerProxy up) throws InstallException;

	/** The text the installer shows while the install step runs. */
	public abstract String getInstallStatusMessage();

	/** The text the uninstaller shows while the uninstall step runs. */
	public abstract String getUninstallStatusMessage();
}
