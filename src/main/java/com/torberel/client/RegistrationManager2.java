/*
 * Tracks licence and trial state for five products, held as fixed slots in a static
 * RegistrationData array whose indices map to product codes 1, 14, 15, 9 and 13.
 * refreshRegistrationsAsync must run first: it reads the config file, saves a new one when needed,
 * then on a background thread fetches trial periods over XML-RPC and registered components from a
 * web album service, saving when either changes state. saveRegistrations always writes the 5.1
 * format. The check...Demo methods warn through Swing near or after a trial's end and return
 * whether the caller may proceed.
 */
package com.torberel.client;

import com.torberel.client.webalbum.WebAlbumService;
import com.torberel.core.utils.XmlRpcClient;
import com.torberel.utils.AppPaths;
import com.torberel.utils.XmlUtil;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegistrationManager2 {
	/**
	 * A warning dialog appears once daysLeft is at or below this number for an unregistered
	 * product.
	 */
	private static final int WARNING_DAYS_THRESHOLD = 10;
	private static final int TRIAL_DAYS = 30;
	private static final long MILLIS_PER_DAY	= 24l * 60l * 60l * 1000l;
	
	/**
	 * Slot positions in registrations; each index pairs with a fixed product code in
	 * updateTrialPeriods, applyRegisteredComponents, saveRegistrations and
	 * buildRegistrationDocument.
	 */
	private static final int BASE_1_INDEX = 0;
	private static final int ALBUM_BUILDER_14_INDEX = 1;
	private static final int COMPOSITE_DESIGNER_15_INDEX = 2;
	private static final int PRODUCTION_STUDIO_9_INDEX = 3;
	private static final int PROJECTION_SALES_13_INDEX = 4;
	
	/**
	 * Written as the third line of each product block in the 5.1 format; on load, any value other
	 * than DISABLED_MARK counts as marked.
	 */
	private static final String ENABLED_MARK = "#76FJWE6173P";
	private static final String DISABLED_MARK = "#35YERT4922Q";
	
	public static final String LIST_SEPARATOR = ",";
	private static final String TRIAL_PERIODS_KEY = "check_online_product_trial_periods";
	
	private static final long THIRTY_DAYS = 30;
	private static final long DAY_MILLIS = 24l * 60l * 60l * 1000l;
	/**
	 * 30 × 86,400,000 = 2,592,000,000 ms; marked products are disabled once the last accepted
	 * server update is older than this.
	 */
	private static final long THIRTY_DAYS_MILLIS = THIRTY_DAYS * DAY_MILLIS;
	
	/**
	 * getRegistrationCode maps null to "", and both null and "" make the code count as unknown.
	 */
	private static String registrationCode = null;
	
	private static final String CONFIG_FILE_NAME = "product.config";
	private static final String LEGACY_CONFIG_FILE_NAME = "product510.config";
	private static final String FORMAT_VERSION_5_0 = "5.0.0";
	private static final String FORMAT_VERSION_5_1 = "5.1.0";
	
	/**
	 * Five slots filled by loadRegistrations; every accessor indexes it directly, so it must be
	 * loaded before any accessor is called.
	 */
	private static RegistrationData[] registrations;
	
	/**
	 * Epoch milliseconds of the last accepted component list; 0 until it is read from a 5.1 file
	 * or set by applyRegisteredComponents.
	 */
	private static long lastUpdateTime = 0l;
	
	/**
	 * Per-product flags that limit the near-expiry warning to once per run; they stay false after
	 * an expired-trial warning, so that dialog repeats on each check.
	 */
	private static boolean albumBuilderWarned = false;
	private static boolean compositeDesignerWarned = false;
	private static boolean productionStudioWarned = false;
	private static boolean projectionSalesWarned = false;
	
	public static void setRegistrationCode(String registrationCode) {
		RegistrationManager2.registrationCode = registrationCode;
	}
	
	public static String getRegistrationCode() {
		return registrationCode==null? "" : registrationCode;
	}
	
	/**
	 * Plain membership test against a fixed list of codes; a null or empty code is never known.
	 */
	public static boolean isKnownRegistrationCode() {
		if("".equals(registrationCode) || registrationCode == null)
			return false;
		String[] codes = {"1668", "1908", "1645", "2219", "1410", "825", "3318", "1637", "1220", "1599", "1880", "1311", "825", "1988", "3020"};
		
		for(int i=0; i<codes.length; i++) {
			if(codes[i].equals(registrationCode)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Uses product510.config when it exists and otherwise product.config, so the older file is
	 * read only until the first save creates the newer one.
	 */
	public static File getRegistrationFile() {
		File registrationFile = new File(AppPaths.DATA_DIR, LEGACY_CONFIG_FILE_NAME);
		if(!registrationFile.exists()) {
			registrationFile = new File(AppPaths.DATA_DIR, CONFIG_FILE_NAME);
		}
		return registrationFile;
	}
	
	public static File getCurrentConfigFile() {
		return new File(AppPaths.DATA_DIR, LEGACY_CONFIG_FILE_NAME);
	}
	
	/**
	 * Replaces registrations with five new slots and returns true when the file is missing or its
	 * first line is neither 5.0.0 nor 5.1.0, telling the caller to write a fresh file. For a
	 * missing file every slot starts a trial now and the base slot takes its enabled state from
	 * the legacy config marker. An IOException mid-read leaves the remaining slots null.
	 */
	private static boolean loadRegistrations(File configFile) {
		boolean configExpired = false;
		
		registrations = new RegistrationData[5];
		
		if(!configFile.exists()) {
			configExpired = true;
			for(int i=0; i<registrations.length; i++) {
				registrations[i] = new RegistrationData();
			}
			registrations[0].setEnabled(readLegacyConfig());
			return configExpired;
		}
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(configFile));
			
			String configString = in.readLine();
			
			// The 5.0 format holds a product code line and a value line per product, then the
			// registration code; it has no mark lines, so every slot starts unmarked.
			if(configString!=null && configString.equalsIgnoreCase(FORMAT_VERSION_5_0)) {
				// <format_version_5.0> [+version_data]
				for(int i=0; i<registrations.length; i++) {
					String productCode = in.readLine();
					String regData = in.readLine();
					registrations[i] = new RegistrationData(productCode, regData);
				}
				setRegistrationCode(in.readLine());
			} else if(configString!=null && configString.equalsIgnoreCase(FORMAT_VERSION_5_1)) {
				// <format_version 5.1> [+version_data]
				for(int i=0; i<registrations.length; i++) {
					String productCode = in.readLine();
					String regData = in.readLine();
					String regMark = in.readLine();
					registrations[i] = new RegistrationData(productCode, regData, regMark);
				}
				String lastUpdateTimeString = in.readLine();
				// A non-numeric line here throws NumberFormatException, which the IOException
				// handler below does not catch.
				lastUpdateTime = lastUpdateTimeString!=null ? Long.parseLong(lastUpdateTimeString) : 0;
				setRegistrationCode(in.readLine());
			} else {
				configExpired = true;
				
				for(int i=0; i<registrations.length; i++) {
					registrations[i] = new RegistrationData();
				}
			}
		} catch (IOException e) {
		}
		
		return configExpired;
	}
	
	/**
	 * Loading and the first save run on the caller's thread, so registrations are ready when this
	 * returns; the network work runs on a new thread that changes the same static state.
	 */
	public static void refreshRegistrationsAsync(final int attemptsLeft) {
		File configFile = getRegistrationFile();
		
		boolean configExpired = loadRegistrations(configFile);
		
		if(configExpired) {
			saveRegistrations();
		}
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				boolean configSaveNeeded = refreshTrialPeriods();
				
				if(configSaveNeeded) {
					saveRegistrations();
				}
				
				String regCode = RegistrationManager2.getRegistrationCode();
				long now = System.currentTimeMillis();
				
				if(regCode.length()>0) {
					ArrayList registeredComponents = null;
					try {
						registeredComponents = WebAlbumService.getRegisteredComponents(regCode);
					} catch (IOException e) {
						System.err.println("Unable to connect to server to get registered components!");
						e.printStackTrace();
					}
					
					// The server list is applied only when it contains "accept"; otherwise, after
					// thirty days without an accepted update, every marked slot is disabled.
					// Example: with lastUpdateTime still 0 and a failed connection, the elapsed
					// time is the whole clock value, far over thirty days, so marked slots are
					// disabled at once.
					if(registeredComponents!=null && registeredComponents.contains("accept")) {
						applyRegisteredComponents(registeredComponents);
					} else if(now - getLastUpdateTime() > THIRTY_DAYS_MILLIS) {
						for(int i=0; i<getRegistrations().length; i++) {
							RegistrationData data = getRegistrations()[i];
							if(data.marked) {
								data.setEnabled(false);
							}
						}
						saveRegistrations();
					}
				}
			}
		});
		
		t.start();
	}
	
	/**
	 * Sends the registration document and reads back a map from product code to trial start; "000"
	 * is appended before the value is parsed as milliseconds, so "1000" becomes 1000000. Each
	 * returned product replaces its slot with new unmarked data. With no registration code, or on
	 * any request failure, nothing changes and false is returned.
	 */
	private static boolean updateTrialPeriods() {
		Document xmlDoc = buildRegistrationDocument();
		if (xmlDoc == null) return false;
		XmlRpcClient xmlRPC = new XmlRpcClient(true);
		
		boolean configSaveNeeded = false;
		
		HashMap productTrialPeriods = null;
		
		try {
			productTrialPeriods = (HashMap) xmlRPC.execute(xmlRPC.createRequest(TRIAL_PERIODS_KEY, xmlDoc));
		} catch (SSLHandshakeException e) {
			System.out.println("Registration.updateTrialPeriods(): Found SSLHandshakeException: ");
			e.printStackTrace();
			return configSaveNeeded;
		} catch (IOException e) {
			System.out.println("Registration.updateTrialPeriods(): Found IOException: ");
			e.printStackTrace();
			return configSaveNeeded;
		} catch (Exception e) {
			System.out.println("Registration.updateTrialPeriods(): Found Exception: ");
			e.printStackTrace();
			return configSaveNeeded;
		}

		for(int i=0; i<registrations.length; i++) {
			switch(i) {
			case BASE_1_INDEX:
				if(productTrialPeriods.get("1")!=null) {
					registrations[i] = new RegistrationData("1", (String) productTrialPeriods.get("1")+"000");
					configSaveNeeded = true;
				}
				break;
			case ALBUM_BUILDER_14_INDEX:
				if(productTrialPeriods.get("14")!=null) {
					registrations[i] = new RegistrationData("14", (String) productTrialPeriods.get("14")+"000");
					configSaveNeeded = true;
				}
				break;
			case COMPOSITE_DESIGNER_15_INDEX:
				if(productTrialPeriods.get("15")!=null) {
					registrations[i] = new RegistrationData("15", (String) productTrialPeriods.get("15")+"000");
					configSaveNeeded = true;
				}
				break;
			case PRODUCTION_STUDIO_9_INDEX:
				if(productTrialPeriods.get("9")!=null) {
					registrations[i] = new RegistrationData("9", (String) productTrialPeriods.get("9")+"000");
					configSaveNeeded = true;
				}
				break;
			case PROJECTION_SALES_13_INDEX:
				if(productTrialPeriods.get("13")!=null) {
					registrations[i] = new RegistrationData("13", (String) productTrialPeriods.get("13")+"000");
					configSaveNeeded = true;
				}
				break;
			}
		}
		
		return configSaveNeeded;
	}

	public static void applyRegisteredComponents(ArrayList registeredComponents) {
		// All five slots are disabled first, so only products named in this list end up enabled.
		registrations[0].setEnabled(false);
		registrations[1].setEnabled(false);
		registrations[2].setEnabled(false);
		registrations[3].setEnabled(false);
		registrations[4].setEnabled(false);
		
		for(String componentInfo : (ArrayList<String>) registeredComponents) {
			// Entries look like "code" or "code,flag"; codes that match no slot, such as "accept",
			// are skipped.
			String[] componentInfoParts = componentInfo.split(LIST_SEPARATOR);
			
			String componentNumber = componentInfoParts[0];
			RegistrationData registration = null;
			if(componentNumber.equals("1")) {
				registration = registrations[0];
			} else if(componentNumber.equals("14")) {
				registration = registrations[1];
			} else if(componentNumber.equals("15")) {
				registration = registrations[2];
			} else if(componentNumber.equals("9")) {
				registration = registrations[3];
			} else if(componentNumber.equals("13")) {
				registration = registrations[4];
			}
			
			if(registration != null) {
				boolean marked = false;
				if(componentInfoParts.length>1) { // An optional mark flag follows the product code
					String markedString = componentInfoParts[1];
					marked = markedString.equals("1");	
				}

				registration.setEnabled(true);
				registration.setMarked(marked);
			}
		}
		
		// Recording the time here resets the thirty-day window used by refreshRegistrationsAsync.
		lastUpdateTime = System.currentTimeMillis();
		
		saveRegistrations();
	}
	
	/**
	 * Joins the codes of registered products with "|*|"; e.g. with only the base product and
	 * Production Studio registered the result is registered_components=1|*|9&check_reg=true.
	 */
	public static String buildRegistrationQuery() {
		StringBuffer queryBuffer = new StringBuffer();
		
		queryBuffer.append("registered_components=");
		
		boolean buffered = false;
		
		if(isBaseProductRegistered()) {
			queryBuffer.append("1");
			buffered = true;
		}
		
		if(isAlbumBuilderRegistered()) {
			if(buffered)
				queryBuffer.append("|*|");
			queryBuffer.append("14");
			buffered = true;
		}
		
		if(isCompositeDesignerRegistered()) {
			if(buffered)
				queryBuffer.append("|*|");
			queryBuffer.append("15");
			buffered = true;
		}
		
		if(isProductionStudioRegistered()) {
			if(buffered)
				queryBuffer.append("|*|");
			queryBuffer.append("9");
			buffered = true;
		}
		
		if(isProjectionSalesRegistered()) {
			if(buffered)
				queryBuffer.append("|*|");
			queryBuffer.append("13");
			buffered = true;
		}
		
		queryBuffer.append("&check_reg=true");
		
		return queryBuffer.toString();
	}
	
	/**
	 * Hashes the registration code with MD5 and returns "@@" when MD5 is unavailable; the result
	 * starts every product header line written while the base product is registered.
	 */
	private static String makeRegistrationMark() {
		String obfuscator = "@@";
		
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			if(registrationCode!=null)
				md5.update(registrationCode.getBytes());
			
			byte[] digest = md5.digest();
			
			obfuscator = digest.toString();
		} catch (NoSuchAlgorithmException e) {
			System.err.println("makeRegistrationMark: " + e.toString());
		}
		
		return obfuscator;
	}
	
	/**
	 * Returns true when the first line of .config contains a fixed marker. The loop then reads up
	 * to eight more lines; only when all eight exist does the eighth one after the first line
	 * become the registration code.
	 */
	private static boolean readLegacyConfig() {
		boolean legacy = false;
		
		File appDataDir = new File(AppPaths.DATA_DIR);
		
		if(appDataDir!=null) {
			File appDataFile = new File(appDataDir, ".config");
			if(appDataFile.exists()) {
				try {
					BufferedReader in = new BufferedReader(new FileReader(appDataFile));
					
					String configString = in.readLine();
					if(configString!=null) {
						if(configString.indexOf("seb$$#3")>-1)
							legacy = true;
						int index = 0;
						while(configString!=null && index<8) {
							configString = in.readLine();
							index++;
						}
						
						if(configString!=null && index==8) {
							System.out.println("Data: " + configString);
							setRegistrationCode(configString);
						}
					}
				} catch (IOException e) {
				}
			}
		}
		
		return legacy;
	}
	
	/**
	 * Writes the version line, then three lines per product in slot order: header, value and mark,
	 * and finally the update time and code when the base product is registered. A registered
	 * product writes value -1, which the two-argument constructor reads back as enabled; an
	 * unregistered one writes its stored trial value.
	 */
	public synchronized static void saveRegistrations () {
		OutputStreamWriter osw = null;
		
		try {
			osw = new FileWriter(getCurrentConfigFile());
			
			osw.write(FORMAT_VERSION_5_1);
			osw.write('\n');
			
			String nEncodingSuffix;
			String registrationValue;

			String obfuscator;
			String nEncodingPrefix;
			
			if(isBaseProductRegistered()) {
				obfuscator = makeRegistrationMark();
				nEncodingPrefix = "&65K82$23&HJ";
				registrationValue = "-1";
				nEncodingSuffix = "@a62382hsb3g7d387";
			} else {
				obfuscator = "::";
				nEncodingPrefix = "%65N34D4177W";
				registrationValue = registrations[0].getValue();
				nEncodingSuffix = "";
			}
			
			osw.write(obfuscator + nEncodingPrefix + nEncodingSuffix);
			osw.write('\n');
			osw.write(registrationValue);
			osw.write('\n');
			osw.write(registrations[0].getMarkSuffix());
			osw.write('\n');
			
			if(isAlbumBuilderRegistered()) {
				nEncodingPrefix = "&65DIDEBGEB3";
				registrationValue = "-1";
				nEncodingSuffix = "@xcbfcct484d3dm5f";
			} else {
				nEncodingPrefix = "%65DM3OUF348";
				registrationValue = registrations[1].getValue();
				nEncodingSuffix = "";
			}
			
			osw.write(obfuscator + nEncodingPrefix + nEncodingSuffix);
			osw.write('\n');
			osw.write(registrationValue);
			osw.write('\n');
			osw.write(registrations[1].getMarkSuffix());
			osw.write('\n');

			if(isCompositeDesignerRegistered()) {
				nEncodingPrefix = "&65KDE82YT21";
				registrationValue = "-1";
				nEncodingSuffix = "@ee3d3hp87g54yeuu";
			} else {
				nEncodingPrefix = "%65D89498JVN";
				registrationValue = registrations[2].getValue();
				nEncodingSuffix = "";
			}
			
			osw.write(obfuscator + nEncodingPrefix + nEncodingSuffix);
			osw.write('\n');
			osw.write(registrationValue);
			osw.write('\n');
			osw.write(registrations[2].getMarkSuffix());
			osw.write('\n');

			if(isProductionStudioRegistered()) {
				nEncodingPrefix = "&65LPOQ09JA1";
				registrationValue = "-1";
				nEncodingSuffix = "@op6kpk2asq43423e";
			} else {
				nEncodingPrefix = "%65SD0GKFWS3";
				registrationValue = registrations[3].getValue();
				nEncodingSuffix = "";
			}
			
			osw.write(obfuscator + nEncodingPrefix + nEncodingSuffix);
			osw.write('\n');
			osw.write(registrationValue);
			osw.write('\n');
			osw.write(registrations[3].getMarkSuffix());
			osw.write('\n');

			if(isProjectionSalesRegistered()) {
				nEncodingPrefix = "&65QAXYSASAW";
				registrationValue = "-1";
				nEncodingSuffix = "@c5w235ko98fduheg";
			} else {
				nEncodingPrefix = "%65DBSBO236G";
				registrationValue = registrations[4].getValue();
				nEncodingSuffix = "";
			}
			
			osw.write(obfuscator + nEncodingPrefix + nEncodingSuffix);
			osw.write('\n');
			osw.write(registrationValue);
			osw.write('\n');
			osw.write(registrations[4].getMarkSuffix());
			osw.write('\n');
			
			// Update time and registration code are only stored when the base product is registered
			if(obfuscator != "::") {
				osw.write(String.valueOf(lastUpdateTime) + '\n');
				osw.write(getRegistrationCode() + '\n');
			}
			
			osw.flush();
			osw.close();
		} catch (IOException e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true without a dialog unless the product is unregistered with ten or fewer days left
	 * and not yet warned. Register Now opens RegistrationManager and returns false; declining
	 * returns true only while days remain. Example: 4 days left sets the flag, offers Continue and
	 * returns true; 0 days offers Cancel, returns false and leaves the flag false.
	 */
	public static boolean checkAlbumBuilderDemo(Component parent) {
		if((!albumBuilderWarned && getAlbumBuilderDaysLeft()<=WARNING_DAYS_THRESHOLD && !isAlbumBuilderRegistered())) {
			
			albumBuilderWarned = getAlbumBuilderDaysLeft() > 0;
			
			String message = "<html>Please Note: You have " + String.valueOf(getAlbumBuilderDaysLeft()) + " days left of the demonstration period for " + "Album Builder" + " <p>" + "before it must be registered.";
			if(getAlbumBuilderDaysLeft() <= 0)
				message = "<html>Please Note: The demonstration period for Album Builder has expired. <p>If you wish to continue using this product, please register now.";
			
			String continueButtonCaption = getAlbumBuilderDaysLeft() <= 0 ? "Cancel" : "Continue";
			String[] options = {"Register Now", continueButtonCaption};

			int result = JOptionPane.showOptionDialog(
					parent,
					message,
					"Registration",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[0]);
			
			if(result==0) {
				new RegistrationManager(ImageMain.mainFrame, true);
				return false;
			}
			if(getAlbumBuilderDaysLeft() <= 0) 
				return false;
			return true;
		}
		
		return true;
	}
	
	/**
	 * Same flow as the Album Builder check, applied to slot 2.
	 */
	public static boolean checkCompositeDesignerDemo(Component parent) {
		if((!compositeDesignerWarned && getCompositeDesignerDaysLeft()<=WARNING_DAYS_THRESHOLD && !isCompositeDesignerRegistered())) {
			
			compositeDesignerWarned = getCompositeDesignerDaysLeft() > 0;
			
			String message = "<html>Please Note: You have " + String.valueOf(getCompositeDesignerDaysLeft()) + " days left of the demonstration period for " + "Composite Designer" + " <p>" + "before it must be registered.";
			if(getCompositeDesignerDaysLeft() <= 0)
				message = "<html>Please Note: The demonstration period for Composite Designer has expired. <p>If you wish to continue using this product, please register now.";
			
			String continueButtonCaption = getCompositeDesignerDaysLeft() <= 0 ? "Cancel" : "Continue";
			String[] options = {"Register Now", continueButtonCaption};

			int result = JOptionPane.showOptionDialog(
					parent,
					message,
					"Registration",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[0]);
			
			if(result==0) {
				new RegistrationManager(ImageMain.mainFrame, true);
				return false;
			}
			if(getCompositeDesignerDaysLeft() <= 0) 
				return false;
			return true;
		}
		
		return true;
	}
	
	/**
	 * Same flow as the Album Builder check, applied to slot 3.
	 */
	public static boolean checkProductionStudioDemo(Component parent) {
		if((!productionStudioWarned && getProductionStudioDaysLeft()<=WARNING_DAYS_THRESHOLD && !isProductionStudioRegistered())) {
			
			productionStudioWarned = getProductionStudioDaysLeft() > 0;
			
			String message = "<html>Please Note: You have " + String.valueOf(getProductionStudioDaysLeft()) + " days left of the demonstration period for Production Studio" + " <p>" + "before it must be registered.";
			if(getProductionStudioDaysLeft() <= 0)
				message = "<html>Please Note: The demostration period for Production Studio has expired. <p>If you wish to continue using this product, please register now.";
			
			String continueButtonCaption = getProductionStudioDaysLeft() <= 0 ? "Cancel" : "Continue";
			String[] options = {"Register Now", continueButtonCaption};

			int result = JOptionPane.showOptionDialog(
					parent,
					message,
					"Registration",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[0]);
			
			if(result==0) {
				new RegistrationManager(ImageMain.mainFrame, true);
				return false;
			}
			if(getProductionStudioDaysLeft() <= 0) 
				return false;
			return true;
		}
		
		return true;
	}
	
	/**
	 * Same flow as the other checks, but the warned flag is set only in the branch where days
	 * remain.
	 */
	public static boolean checkProjectionSalesDemo(Component parent) {
		if((!projectionSalesWarned && getProjectionSalesDaysLeft()<=WARNING_DAYS_THRESHOLD && !isProjectionSalesRegistered())) {
			
			String message;
			if(getProjectionSalesDaysLeft() > 0) {
				projectionSalesWarned = true;
				message = "<html>Please Note: You have " + String.valueOf(getProjectionSalesDaysLeft()) + " days left of the demonstration period for Projection Sales" + " <p>" + "before it must be registered.";
			} else {
				message = "<html>Please Note: The demo version of the Projection Sales tool has expired. <p>" +
							"If you wish to continue using it, please register it now.";				
			}
			
			String continueButtonCaption = getProjectionSalesDaysLeft() <= 0 ? "Cancel" : "Continue";
			String[] options = {"Register Now", continueButtonCaption};

			int result = JOptionPane.showOptionDialog(
					parent,
					message,
					"Registration",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[0]);
			
			if(result==0) {
				new RegistrationManager(ImageMain.mainFrame, true);
				return false;
			}
			if(getProjectionSalesDaysLeft() <= 0) 
				return false;
			return true;
		}
		
		return true;
	}
	
	public static boolean isBaseProductRegistered() {
		// Reads the slot's enabled flag directly; a null slot left by a failed read throws
		// NullPointerException.
		return registrations[0].enabled;
	}
	
	public static boolean isAlbumBuilderRegistered() {
		return registrations[1].enabled;
	}
	
	public static boolean isCompositeDesignerRegistered() {
		return registrations[2].enabled;
	}
	
	public static boolean isProductionStudioRegistered() {
		return registrations[3].enabled;
	}
	
	public static boolean isProjectionSalesRegistered() {
		return registrations[4].enabled;
	}
	
	public static int getAlbumBuilderDaysLeft() {
		// Registered products report 0 here, so callers combine this with the matching registered
		// test.
		return registrations[1].daysLeft;
	}
	
	public static int getCompositeDesignerDaysLeft() {
		return registrations[2].daysLeft;
	}
	
	public static int getProductionStudioDaysLeft() {
		return registrations[3].daysLeft;
	}
	
	public static int getProjectionSalesDaysLeft() {
		return registrations[4].daysLeft;
	}
	
	/** The PSD export's gate: Production Studio. */
	public static boolean isRegistered() {
		return isProductionStudioRegistered();
	}
	
	public static boolean checkRegistration(Component parent) {
		// Delegates to the Production Studio trial check, so its dialog and return value apply.
		return checkProductionStudioDemo(parent);
	}
	
	/** The code the program is registered as (TemplateManagerDialog compares it with a lab's code). */
	public static String getLabCode() {
		return getRegistrationCode();
	}
	
	public static boolean isAlbumBuilderTrialEnding() {
		// True for an unregistered Album Builder with ten or fewer days left, expired trials
		// included.
		return !isAlbumBuilderRegistered() && getAlbumBuilderDaysLeft()<=WARNING_DAYS_THRESHOLD;
	}
	
	/**
	 * Builds a RegistrationData root holding one RegistrationInfo element for the registration
	 * code keyed PhotographerID, then one per slot keyed by product code and holding its stored
	 * value. Returns null without a registration code.
	 */
	private static Document buildRegistrationDocument() {
		if(getRegistrationCode() == null || "".equals(getRegistrationCode()))
			return null;
		Document doc = null;
		Element parentNode = null;
		Element regInfoNode = null;
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			doc = builder.newDocument();
		} catch (ParserConfigurationException e) {
			System.err.println("Error saving user preferences");
			e.printStackTrace();
		}
		
		parentNode = (Element) doc.createElement("RegistrationData");
		doc.appendChild(parentNode);
		regInfoNode = (Element) parentNode.appendChild(XmlUtil.createTextElement(doc, "RegistrationInfo", getRegistrationCode()));
		regInfoNode.setAttribute("key", "PhotographerID");
		
		for(int i=0; i<registrations.length; i++) {
			RegistrationData data = registrations[i];
			String productCode = null;
			switch(i) {
			case 0:
				productCode = "1";
				break;
			case 1:
				productCode = "14";
				break;
			case 2:
				productCode = "15";
				break;	
			case 3:
				productCode = "9";
				break;	
			case 4:
				productCode = "13";
				break;	
			}
			regInfoNode = (Element) parentNode.appendChild(XmlUtil.createTextElement(doc, "RegistrationInfo", data.getValue()));
			regInfoNode.setAttribute("key", productCode);
		}
		
		return doc;
	}
	
	/**
	 * Per-product state; the value is either "-1" for a registered product or a trial start in
	 * milliseconds.
	 */
	private static class RegistrationData {
		String productCode;
		String registrationValue;
		long timestamp = System.currentTimeMillis();
		int daysLeft;
		boolean enabled = false;
		boolean marked;
		
		/**
		 * Starts a trial at the current time with the full 30 days left.
		 */
		private RegistrationData() {
			this.productCode = "";
			this.registrationValue = String.valueOf(timestamp);
			this.daysLeft = TRIAL_DAYS;
			marked = false;
		}

		private RegistrationData(String productCode, String registrationValue) {
			this.productCode = productCode;
			this.registrationValue = registrationValue;
			
			if(registrationValue.equals("-1")) {
				enabled = true;
				this.timestamp = 0l;
				// A registered product also reports 0 days left, which isExpired treats the same
				// as an ended trial.
				daysLeft = 0;
			} else {
				long now = System.currentTimeMillis();
				this.enabled = false;
				// A non-numeric value throws NumberFormatException here.
				this.timestamp = Long.parseLong(registrationValue);
				// Counts whole elapsed days; a start 12.5 days ago gives 12 and leaves 18, and
				// more than 30 elapsed days clamps daysLeft to 0.
				if((now-timestamp)/DAY_MILLIS > TRIAL_DAYS) {
					daysLeft = 0;
				} else {
					daysLeft = TRIAL_DAYS - (int)((now - timestamp) / DAY_MILLIS);
				}
			}
			
			marked = false;
		}

		private RegistrationData(String productCode, String registrationValue, String markSuffix) {
			this(productCode, registrationValue);
			
			// Only the exact DISABLED_MARK leaves a slot unmarked; a null suffix from a short file
			// throws NullPointerException.
			marked = !markSuffix.equals(DISABLED_MARK);
		}

		protected void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		protected boolean isExpired() {
			return (daysLeft == 0);
		}
		
		//----------------------------------------------------------------------
		// Accessor methods
		//----------------------------------------------------------------------
		
		protected String getProductCode() {
			return productCode;
		}
		
		protected String getValue() {
			return registrationValue;
		}
		
		protected void setMarked(boolean isMarked) {
			this.marked = isMarked;
		}
		
		protected String getMarkSuffix() {
			return marked ? ENABLED_MARK : DISABLED_MARK;
		}
	}

	/**
	 * Package-level wrappers used by the background thread in refreshRegistrationsAsync.
	 */
	static boolean refreshTrialPeriods() {
		return updateTrialPeriods();
	}

	static long getLastUpdateTime() {
		return lastUpdateTime;
	}

	static RegistrationData[] getRegistrations() {
		return registrations;
	}

}
