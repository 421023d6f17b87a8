package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtil;

import java.awt.Frame;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JProgressBar;

import org.w3c.dom.Document;

public class ProjectManager {
	
	/**
	 * The holder class is initialised on first getInstance, so INSTANCE is created once, lazily
	 * and thread-safely.
	 */
	private static class SingletonHolder {
		private static final ProjectManager INSTANCE = new ProjectManager();

		static ProjectManager getInstance() {
			return INSTANCE;
		}
	}

	public static ProjectManager getInstance() {
		return SingletonHolder.getInstance();
	}
	
	/*
	 * Inner class that keeps track of how many instances of a project have
	 * been opened and closed.
	 */
	private static class ProjectReferenceCounter {
		private ImageProject project = null;
		private int refCount = 0;
		
		public ProjectReferenceCounter(ImageProject project) {
			this.project = project;
			refCount = 1;
		}
		
		public ImageProject getProject() {
			return project;
		}
		
		public void increment() {
			refCount++;
		}
		
		public void decrement() {
			refCount--;
		}
		
		/**
		 * Any non-zero count, negative included, counts as still referenced.
		 */
		public boolean hasReferences() {
			if (refCount != 0) {
				return true;
			}
			return false;
		}
	}
	
	// Contains open project references
	private Map projectCounters = null;
	
	/**
	 * Creates a new ProjectManager
	 */
	public ProjectManager() {
		projectCounters = new HashMap();
	}
	
	/**
	 * Reads an attribute from the document
	 */
	private String readAttr(Document doc, String attribute) {
		// Returns null on a read error, so the caller skips that project.
		String value = null;
		try {
			value = XmlUtil.getText(doc, attribute);
		} catch (Exception e) {
			System.err.println(new StringBuffer(" THERE WAS AN ERROR OPENING THE ATTRS OF THE PROJECT IN IMAGEPROJECT.java ").append(e)
					.toString());
		}
		return value;
	}
	
	/**
	 * Opens the first ImageProject found in the projects directory with a
	 * matching projectId.
	 * 
	 * @param projectId The project ID.
	 * @param progressBar JProgressBar to update (can be null).
	 * @param parent the parent frame.
	 * @return the ImageProject if found, otherwise null.
	 * @throws Exception if an unrecoverable error occurs trying to open the
	 * 			project.
	 */
	public ImageProject openByProjectId(String projectId,
			JProgressBar progressBar, boolean promptUserOnError, Frame parent, boolean projectInUseFlag) throws Exception {
		
		File[] projectsArray = AppSettings.getProjectListingDir().listFiles();
		// A missing, unreadable or empty listing returns null without touching the progress bar.
		if (projectsArray == null || projectsArray.length == 0) {
			return null;
		}
		
		boolean progressBarExists = (progressBar != null);
		if (progressBarExists) {
			progressBar.setMaximum(projectsArray.length);
		}
		
		// Iterate through the projects directory
		for (int i = 0; i < projectsArray.length; i++) {
			if (progressBarExists) {
				progressBar.setValue(i);
			}
			
			// Get the directory
			File subDir = new File(AppSettings.getProjectsDir(),
					projectsArray[i].getName());
			if (subDir.exists()) {
				// Get the project file
				File projectFile = AppSettings.getProjectFile(subDir);
				Document doc = null;
				
				try {
					// Read in the project file
					doc = XmlUtil.parse(projectFile);
				} catch (Exception e) {
					System.err.println(new StringBuffer("THERE WAS AN ERROR OPENING UP A PROJECT FILE ").append(e).toString());
				}
				if (doc != null) {
					// Read in the project ID
					String filesProjectId = readAttr(doc, "project-id");
					if (filesProjectId != null) {
						// The first directory whose project-id matches is opened; later ones are
						// not checked.
						if (projectId.equals(filesProjectId)) {
							return openProject(subDir, progressBar,
									promptUserOnError, parent, projectInUseFlag);
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Opens a new ImageProject or returns one that is already open.
	 * @param projectFile the project directory.
	 * @param progressBar JProgressBar to update (can be null).
	 * @param parent the parent frame.
	 * @return the ImageProject if opened, otherwise null.
	 * @throws Exception if an unrecoverable error occurs trying to open the
	 * 			project.
	 */
	public synchronized ImageProject openProject(File projectFile,
			JProgressBar progressBar, boolean promptUserOnError, Frame parent, boolean projectInUseFlag)
				throws Exception {
		
		// Check if the ImageProject is already open
		ProjectReferenceCounter counter = (ProjectReferenceCounter)
				projectCounters.get(projectFile);
		ImageProject project = null;
		
		if (counter == null) {
			// No instances of the project open, so open it
			project = ImageProject.openProjectFull(projectFile, progressBar,
					promptUserOnError, parent, projectInUseFlag);
			
			// Keep a reference
			if (project != null) {
				projectCounters.put(projectFile, new ProjectReferenceCounter(project));
			}
			
		} else {
			// An instance of the project is already open
			project = counter.getProject();
			// Already open: the progress bar and flags passed in are ignored.
			counter.increment();
		}
		
		return project;
	}
	
	/*
	 * Closes an instance of open ImageProject. The ImageProject will be closed
	 * when there are no references to it.
	 */
	public synchronized void closeProject(ImageProject project) {
		
		ProjectReferenceCounter counter = (ProjectReferenceCounter)
				projectCounters.get(project.getDirectory());
		
		if (counter != null) {
			// Decrement counter and if there are no more references, close the
			// project
			counter.decrement();
			if (!counter.hasReferences()) {
				// Waits on the project's monitor, which needs a notify on the project once saving
				// ends. The manager lock is held throughout, so other opens and closes block
				// meanwhile.
				if (project.isSaving()) {
					// Wait until the project has finished saving
					synchronized (project) {
						while (project.isSaving()) {
							try {
								// An interrupt is swallowed and the wait loop goes on.
								project.wait();
							} catch (InterruptedException ie) { 
								// Keep waiting
							}
						}
					}
				}
				project.cancelImports();
				
				// Removed only after imports are cancelled; the next open reads the project from
				// disk again.
				projectCounters.remove(project.getDirectory());
			}
		}
	}
	
}
