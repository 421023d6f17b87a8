/*
 * On a Mac, edits the Info.plist inside the installed application bundle so that its Java
 * dictionary asks for JVM version 1.4*. install stores the installer proxy, checks the OS name and
 * calls rewriteMacPInfo. rewriteMacPInfo finds the plist from the install directory and
 * application name and writes an edited copy to a .tmp file. It then backs up the original to
 * .tmp2 and replaces the original with the edited copy, restoring from the backup when file sizes
 * disagree. The lookup helpers read the proxy field, so install must set it before any of them
 * run.
 */
package com.torberel;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MacInfoPList extends CustomCodeAction {
    public void uninstall(UninstallerProxy proxy) throws InstallException {}
    public String getInstallStatusMessage() { return "Updating Java Version"; }
    public String getUninstallStatusMessage() { return "My Action"; }
    /**
     * Null until install runs; while it is null, the lookup helpers return null or false and
     * nothing is edited.
     */
    private InstallerProxy ip = null;
    public void install(final InstallerProxy ip) throws InstallException {
        // A null proxy ends the action before the field is set.
        if (ip == null) return;
        this.ip = ip;
        if (!isMac()) return;
        rewriteMacPInfo();
    }
    private boolean isMac() {
        if (ip == null) return false;
        String osName = ip.substitute("$prop.os.name$");
        if (osName == null) return false;
        // The match is case-sensitive and accepts any OS name containing "Mac", such as "Mac OS
        // X".
        return (osName.indexOf("Mac") != -1);
    }
    private void showMessage(String message) {
        JOptionPane.showMessageDialog(null, message);
    }
    private File getInstallDirectory() {
        if (ip == null) return null;
        String path = ip.substitute("$USER_INSTALL_DIR$");
        return ((path == null) ? null : new File(path));
    }
    private String getApplicationName() {
        if (ip == null) return null;
        return ip.substitute("$APPLICATION_NAME$");
    }
    private File getPInfoFile() {
        String sAppName = getApplicationName();
        if (sAppName == null) return null;
        
        File fInstDir = getInstallDirectory();
        if (fInstDir == null) return null;
                
        // For example, install directory /Applications/Foo and application name Foo give
        // /Applications/Foo/Foo.app/Contents/Info.plist.
        String sPInfoPath = fInstDir.getAbsolutePath() + File.separator +
            sAppName + ".app" + File.separator +
            "Contents" + File.separator + "Info.plist";
        return new File(sPInfoPath);
    }
    /**
     * FileOutputStream truncates an existing dest file before copying.
     */
    private void copyFile(File src, File dest) throws IOException {
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dest);
        byte[] buf = new byte[1024];        
        int len;
        // read returns -1 only at end of stream, so each chunk of up to 1024 bytes is written with
        // its actual length.
        while ((len= in.read(buf)) != -1) { out.write(buf, 0, len); }
        in.close(); out.flush(); out.close();
    }
    private void rewriteMacPInfo() {
        File pInfoFile = getPInfoFile();
        if (pInfoFile == null) {
            return;
        }
        if (!pInfoFile.exists()) {
            return;
        }

        // The edited copy is built beside the plist so that the original stays intact until the
        // replacement step.
        File tempFile = new File(pInfoFile.getAbsolutePath() + ".tmp");
        String nl = System.getProperty("line.separator");
        boolean failed = false;
        try {
            FileReader reader = new FileReader(pInfoFile);
            BufferedReader bReader = new BufferedReader(reader);
            FileWriter writer = new FileWriter(tempFile);
            BufferedWriter bWriter = new BufferedWriter(writer);
            for (String line =  bReader.readLine(); (line != null); line =  bReader.readLine()) {
                String writeLine = line;
                // The line after the Java key must contain <dict>, and the two JVMVersion lines go
                // right after it. The line after that is read here and written by the shared write
                // below. End of file right after the key stops the loop without failure. A missing
                // <dict>, or end of file after it, sets failed.
                if ((line.indexOf("<key>Java</key>")) != -1) {
                    bWriter.write(writeLine + nl);
                    line =  bReader.readLine();
                    if (line == null) break;
                    if (line.indexOf("<dict>") == -1) { failed = true; break; }
                    bWriter.write(line + nl);
                    bWriter.write("<key>JVMVersion</key>" + nl); //$NON-NLS-1$
                    bWriter.write("<string>1.4*</string>" + nl); //$NON-NLS-1$
                    writeLine = bReader.readLine();
                    if (writeLine == null) { failed = true; break; }
                }
                bWriter.write(writeLine + nl);
            }
            reader.close();
            bReader.close();
            writer.flush();
            bWriter.flush();
            writer.close();
            bWriter.close();
            // On failure, nothing has been done to the original plist.
            if (failed) return;
            File backup = new File(pInfoFile.getAbsolutePath() + ".tmp2");
            copyFile(pInfoFile, backup);
            // Equal lengths are the only check that the backup copy is complete before the
            // original is deleted.
            if (pInfoFile.length() != backup.length()) {
                tempFile.delete();
                backup.delete();
                failed = true;
                return;
            }
            // The original is deleted before the edited copy is written to its path.
            if (!(pInfoFile.delete())) {
                backup.delete();
                failed = true;
                return;
            }
            // A copy that fails (a full disk) restores the original from the backup before the
            // error goes on to the catch below.
            try { copyFile(tempFile, pInfoFile); }
            catch(IOException e) { copyFile(backup, pInfoFile); throw e; }
            // A size mismatch means the edited copy was not fully written, so the original is
            // rewritten from the backup.
            if (tempFile.length() != pInfoFile.length()) {
                failed = true;
                // Restore the original from the backup copy
                copyFile(backup, pInfoFile);
                if (backup.length() != pInfoFile.length()) {
                    // The error dialog is shown only when the restored file's size also differs
                    // from the backup. It is posted to the Swing event thread.
                    javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        public void run() {       
                            JOptionPane.showMessageDialog(null, 
                                "<html>There was an error saving the changes to Digital Studio! <p>" +
                                "There is a chance that when you close the program, it will not start <p>" +
                                "again. If this is the case, please rest assured that none of your projects <p>" +
                                "information will be lost, but you will have to reinstall Digital Studio.",
                                "ERROR: CORRUPTED FILE", JOptionPane.ERROR_MESSAGE);
                        }
                    });       
                }
                return;                
            }        
            // After a successful replacement, both helper files are removed.
            tempFile.delete();
            backup.delete();
        }
        catch(IOException e) { System.err.println(" Could not write file "); failed = true; return; }        
    }
    
}
