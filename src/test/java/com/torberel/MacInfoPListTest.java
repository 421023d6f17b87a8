/*
 * Tests MacInfoPList's install and uninstall steps on an Info.plist in a temporary install folder.
 */
package com.torberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test builds its install folder in the temporary-folder rule; install finds the plist
 * through the variables proxy sets, at <install dir>/<application name>.app/Contents/Info.plist.
 */
public class MacInfoPListTest {

	private static final String APP = "Digital Studio";

	private static final List<String> PLIST = Arrays.asList(
		"<plist version=\"1.0\">",
		"<dict>",
		"<key>Java</key>",
		"<dict>",
		"<key>MainClass</key>",
		"<string>com.torberel.client.ImageMain</string>",
		"</dict>",
		"</dict>",
		"</plist>");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private InstallerProxy proxy(File installDir) {
		InstallerProxy ip = new InstallerProxy();
		ip.setVariable("prop.os.name", "Mac OS X");
		ip.setVariable("USER_INSTALL_DIR", installDir.getAbsolutePath());
		ip.setVariable("APPLICATION_NAME", APP);
		return ip;
	}

	/**
	 * mkdirs creates the .app bundle and its Contents folder, which Files.write would not create.
	 */
	private File writePlist(File installDir) throws Exception {
		File contents = new File(installDir, APP + ".app/Contents");
		contents.mkdirs();
		File plist = new File(contents, "Info.plist");
		Files.write(plist.toPath(), PLIST, StandardCharsets.UTF_8);
		return plist;
	}

	private List<String> read(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void installAddsJvmVersionToTheJavaDict() throws Exception {
		File dir = tmp.getRoot();
		File plist = writePlist(dir);
		new MacInfoPList().install(proxy(dir));
		// The JVMVersion pair is expected as the first entry of the Java dict, ahead of MainClass,
		// with every other line kept.
		assertEquals(Arrays.asList(
			"<plist version=\"1.0\">",
			"<dict>",
			"<key>Java</key>",
			"<dict>",
			"<key>JVMVersion</key>",
			"<string>1.4*</string>",
			"<key>MainClass</key>",
			"<string>com.torberel.client.ImageMain</string>",
			"</dict>",
			"</dict>",
			"</plist>"), read(plist));
		// Install must leave neither of its two work files beside the plist.
		assertFalse(new File(plist.getPath() + ".tmp").exists());
		assertFalse(new File(plist.getPath() + ".tmp2").exists());
	}

	@Test
	public void uninstallLeavesThePlistAsItIs() throws Exception {
		File dir = tmp.getRoot();
		File plist = writePlist(dir);
		// The uninstall proxy carries no variables, and the plist must come back line for line
		// unchanged.
		new MacInfoPList().uninstall(new UninstallerProxy());
		assertEquals(PLIST, read(plist));
	}

	@Test
	public void installWithoutInfoPlistCreatesNothing() throws Exception {
		File dir = tmp.getRoot();
		new MacInfoPList().install(proxy(dir));
		// With no plist present, install must not even create the .app folder: the temporary root
		// stays empty.
		assertEquals(0, dir.list().length);
	}
}
