/*
 * Plain stand-in for the InstallAnywhere installer host API (com.zerog.ia.api.pub), which is not
 * served: the uninstaller's handle given to a custom code action (MacInfoPList uses none of it).
 */
package com.zerog.ia.api.pub;

public class UninstallerProxy {
}
