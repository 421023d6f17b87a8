/*
 * Plain stand-in for the InstallAnywhere installer host API (com.zerog.ia.api.pub), which is not
 * served: the exception a custom code action throws to report a failed step.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
}
