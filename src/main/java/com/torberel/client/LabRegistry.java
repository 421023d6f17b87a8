/*
 * Keeps one shared registry of labs, keyed by lab id. It holds a default lab, read from a bundled
 * "lab.xml" resource or, failing that, from "lab.xml" inside "lab.zip" in the user directory. It
 * also holds every ".lab" file in the lab directory. The constructor loads the default lab before
 * the directory, so loadLabFiles can add it to the map. loadLab reads a lab document on demand in
 * the same resource-then-zip order, ending with "<id>.lab" in the lab directory.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.IconLoader;
import com.torberel.utils.Lab;
import com.torberel.utils.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class LabRegistry 
{
	/**
	 * Default lab, or null when neither source could be read; hasLab, isLabMissing and the merge
	 * in loadLabFiles test this.
	 */
	private Lab lab = null;
	/**
	 * Replaced by a new map on each loadLabFiles call, so a map taken earlier from getLabMap keeps
	 * the old contents after reload.
	 */
	private Hashtable labs = null;

	public static LabRegistry getInstance() 
	{
		// The holder class is initialised only on this first call, so the constructor and its file
		// reads run then, once, with class initialisation preventing a second build from another
		// thread.
		return SingletonHolder.getInstance();
	}
	
	private LabRegistry()
	{
		try{
			// Any failure is swallowed and leaves lab null; the lab directory is still loaded.
			lab = loadDefaultLab();
		}catch(Exception e){}
		loadLabFiles();
	}

	public boolean hasLab(){
		if(lab != null) return true;
		return false;

	}

	public boolean isLabMissing(){
		return !hasLab();
	}

	public Lab getLab(){
		return lab;
	}
	
	/** builder that does not resolve external entities or DTDs **/
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
	
	private Lab loadDefaultLab() throws Exception{

		Document defaultLab = null;
		/** check for "lab.xml" first (highest priority) **/
		try{
			InputStream xml = IconLoader.getResourceStream("lab.xml");
			defaultLab = newDocumentBuilder().parse(xml);
		}catch(Exception e){
				/** next check USER_DIR for "lab.zip" **/
				File labZip = new File(AppSettings.getUserDir(),"lab.zip");
				// Without lab.zip the first failure is rethrown wrapped; with it, a zip read or
				// parse failure is rethrown instead, and the zip is closed either way.
				if(labZip.exists()){
					ZipFile zip = new ZipFile(labZip);
					try{
						InputStream xml = zip.getInputStream(zip.getEntry("lab.xml"));
						defaultLab = newDocumentBuilder().parse(xml);
					}catch(Exception eee){
						Exception exception =  new Exception("There was an error opening the lab information: "+eee.toString());
						System.err.println("Couldn't load lab file from lab.zip");
						throw exception;
					}finally{
						zip.close();
					}
				}else{
					Exception exception =  new Exception("There was an error opening the lab information: "+e.toString());
					System.err.println("Couldn't load lab file from lab.zip");
					throw exception;
				}
		}
		return new Lab(defaultLab);
	}
	public Document loadLab(String id) throws Exception{		
		Document d = null;
		/** check for "lab.xml" first (highest priority) **/
		try{
			InputStream xml = IconLoader.getResourceStream("lab.xml");
			d = newDocumentBuilder().parse(xml);
		}catch(Exception e){
			/** next check USER_DIR for "lab.zip" **/
			File labZip = new File(AppSettings.getUserDir(),"lab.zip");
			// Unlike loadDefaultLab, an empty lab.zip counts as absent; id only matters in this
			// last fallback to "<id>.lab".
			if(labZip.exists() && labZip.length() > 0){
				ZipFile zip = new ZipFile(labZip);
				try{
					InputStream xml = zip.getInputStream(zip.getEntry("lab.xml"));
					d = newDocumentBuilder().parse(xml);
				}catch(Exception eee){
					Exception exception =  new Exception("There was an error opening the lab information",eee);
					System.err.println("Couldn't load lab file from lab.zip");
					throw exception;
				}finally{
					zip.close();
				}
			}else{
				File dir = AppSettings.getLabDir();
				File f = new File(dir,id+".lab");
				try{
					d = newDocumentBuilder().parse(f);
				}catch(Exception eee){
					Exception exception =  new Exception("There was an error opening the lab information",eee);
					System.err.println("Couldn't load lab file from lab.zip");
					throw exception;
				}
			}
		}
		return d;
	}


	private void loadLabFiles(){
		labs = new Hashtable();
		File dir = AppSettings.getLabDir();
		File[]files = dir.listFiles();
		for(int i=0;i<files.length;i++){
			try{
				// Only ".lab" names are parsed; a file that fails to parse is logged and skipped,
				// and of two files with one id the later in the listing wins.
				if(files[i].getName().endsWith(".lab"))
				{
					Document doc = XmlUtil.parse(files[i]);
					Lab lab = new Lab(doc);
					labs.put(lab.getId(),lab);
				}
			}catch(Exception e){
				System.err.println("Invalid lab xml file!: "+files[i].getAbsolutePath()+" "+e);
			}
		}
		// Put last, so the default lab replaces any directory file with the same id.
		if(lab != null) labs.put(lab.getId(),lab); //include the lab from lab.xml or lab.zip
	}

	  public Lab getLabById(String labId){
			return (Lab)labs.get(labId);
	  }
	  public Map getLabMap(){
		  return labs;
	  }

	  public void reload(){
			// Only the map is rebuilt; the default lab is not reread, so the same object goes back
			// in.
			labs = null;
			loadLabFiles();
	  }

	  public ArrayList getLabList(){	  		
	  		return new ArrayList(labs.values());	  			
	  }	  

	private static class SingletonHolder 
	{
		private static final LabRegistry instance = new LabRegistry();

		static LabRegistry getInstance() 
		{
			return instance;
		}
	}	
}
