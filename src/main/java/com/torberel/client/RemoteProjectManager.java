package com.torberel.client;

import com.torberel.client.network.ComputerInfo;
import com.torberel.client.network.RemoteComputer;
import com.torberel.utils.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the saved-project lists of this computer and of the networked computers, for the given
 * labs, and tells its listeners when a list changes. Callers read it while holding its lock.
 */
public class RemoteProjectManager {

	/**
	 * Told when a computer's project list changes; the computer is null for this computer's list.
	 */
	public interface RemoteProjectListener {
		public void onProjectListChanged(RemoteComputer remoteComp, int projectListSize);
	}

	/** milliseconds between two readings of the lists when watching */
	private static final long POLL_INTERVAL = 5000;

	private List labIds = null;
	private Map projectLists = new LinkedHashMap();
	private List listeners = new ArrayList();

	/**
	 * Reads this computer's list at once (an unreadable listing throws IOException). With watch
	 * the lists are read again in the background every few seconds, the networked computers' first
	 * of all; without it the networked computers are read here.
	 */
	public RemoteProjectManager(List labIds, boolean watch) throws IOException {
		this.labIds = (labIds == null ? new ArrayList() : new ArrayList(labIds));
		update(AppSettings.localComputer, readLocal());
		if (watch) {
			Thread poller = new Thread("RemoteProjectManager") {
				public void run() {
					while (true) {
						refreshLocal();
						refreshRemote();
						try {
							Thread.sleep(POLL_INTERVAL);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			poller.setDaemon(true);
			poller.start();
		} else {
			refreshRemote();
		}
	}

	public void addListener(RemoteProjectListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Reads this computer's list again; it keeps its last contents when it can't be read. (The
	 * networked computers, which may be slow to answer, are read by the watching thread.)
	 */
	public void refreshLocal() {
		try {
			update(AppSettings.localComputer, readLocal());
		} catch (IOException e) {
			System.err.println("Couldn't read this computer's projects: " + e);
		}
	}

	/**
	 * The names of the listed projects on all computers.
	 */
	public synchronized List getProjectNames() {
		List names = new ArrayList();
		for (Iterator i = getProjects().iterator(); i.hasNext();) {
			names.add(((ProjectListing.Entry) i.next()).getName());
		}
		return names;
	}

	/**
	 * The listed projects on all computers (ProjectListing.Entry), most recently used first.
	 */
	public synchronized List getProjects() {
		List all = new ArrayList();
		for (Iterator i = projectLists.values().iterator(); i.hasNext();) {
			all.addAll((List) i.next());
		}
		Collections.sort(all, new Comparator() {
			public int compare(Object a, Object b) {
				long ma = ((ProjectListing.Entry) a).getModified();
				long mb = ((ProjectListing.Entry) b).getModified();
				return (ma > mb ? -1 : (ma < mb ? 1 : 0));
			}
		});
		return all;
	}

	private List readLocal() throws IOException {
		return read(AppSettings.localComputer);
	}

	private List read(ComputerInfo computer) throws IOException {
		return ProjectListing.list(AppSettings.getProjectListingDir(computer), AppSettings.getProjectsDir(computer), computer, labIds);
	}

	/**
	 * A networked computer that can't be read (switched off, share missing) lists no projects.
	 */
	private void refreshRemote() {
		List computers = AppSettings.getRemoteComputers();
		for (Iterator i = computers.iterator(); i.hasNext();) {
			ComputerInfo computer = (ComputerInfo) i.next();
			if (computer.equals(AppSettings.localComputer)) continue;
			List entries;
			try {
				entries = read(computer);
			} catch (IOException e) {
				entries = new ArrayList();
			}
			update(computer, entries);
		}
	}

	/**
	 * Stores a computer's list and tells the listeners when its names changed.
	 */
	private void update(ComputerInfo computer, List entries) {
		boolean changed;
		synchronized (this) {
			List old = (List) projectLists.get(computer);
			changed = (old == null || !namesOf(old).equals(namesOf(entries)));
			projectLists.put(computer, entries);
		}
		if (!changed) return;
		List targets;
		synchronized (listeners) {
			targets = new ArrayList(listeners);
		}
		RemoteComputer remote = (computer instanceof RemoteComputer ? (RemoteComputer) computer : null);
		for (Iterator i = targets.iterator(); i.hasNext();) {
			((RemoteProjectListener) i.next()).onProjectListChanged(remote, entries.size());
		}
	}

	private static List namesOf(List entries) {
		List names = new ArrayList();
		for (Iterator i = entries.iterator(); i.hasNext();) {
			ProjectListing.Entry entry = (ProjectListing.Entry) i.next();
			names.add(entry.getDirectory().getName() + "/" + entry.getName());
		}
		return names;
	}
}
