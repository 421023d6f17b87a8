package com.torberel.client;

import com.torberel.utils.ImageItem;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The background thread that copies queued originals into a project, one image at a time, through
 * ImageItem.importFrom. The image being copied stays at the head of the queue (position 0) until
 * it is done.
 */
public class ImportQueue extends Thread {

	private static class Job {
		ImageItem item;
		File source;

		Job(ImageItem item, File source) {
			this.item = item;
			this.source = source;
		}
	}

	private ImageProject project = null;
	private LinkedList jobs = new LinkedList();
	private boolean working = false;
	private boolean paused = false;
	private boolean cancelled = false;
	private volatile ProjectWindow listener = null;

	public ImportQueue(ImageProject project) {
		super("ImportQueue " + project.getProjectName());
		this.project = project;
		setDaemon(true);
	}

	public void setListener(ProjectWindow listener) {
		this.listener = listener;
	}

	public synchronized void enqueue(ImageItem item, File source) {
		jobs.addLast(new Job(item, source));
		notifyAll();
	}

	/**
	 * Queues the image next in line, behind the one being copied.
	 */
	public synchronized void enqueueFirst(ImageItem item, File source) {
		jobs.add(working ? 1 : 0, new Job(item, source));
		notifyAll();
	}

	/**
	 * True when nothing is queued or being copied.
	 */
	public synchronized boolean isIdle() {
		return jobs.isEmpty();
	}

	/**
	 * The image's place in the queue: 0 is the one being copied (or next), -1 not queued.
	 */
	public synchronized int getPosition(ImageItem item) {
		int position = 0;
		for (Iterator i = jobs.iterator(); i.hasNext(); position++) {
			if (((Job) i.next()).item == item) return position;
		}
		return -1;
	}

	/**
	 * Stops taking new images after the current one, until resumeQueue.
	 */
	public synchronized void pauseQueue() {
		paused = true;
	}

	public synchronized void resumeQueue() {
		paused = false;
		notifyAll();
	}

	/**
	 * Wakes the queue to look at its images again, tells the listener how many are left and
	 * repaints the light table with the thumbnails of the copied images.
	 */
	public void refreshQueue() {
		int remaining;
		synchronized (this) {
			notifyAll();
			remaining = jobs.size();
		}
		ProjectWindow window = listener;
		if (window != null) window.onImportProgress(remaining);
		ImageMain main = ImageMain.instance;
		if (main != null && main.getGroupPanel() != null) main.getGroupPanel().repaint();
	}

	/**
	 * Drops the queued images and ends the thread once the current copy is done.
	 */
	public synchronized void cancel() {
		cancelled = true;
		jobs.clear();
		notifyAll();
	}

	public void run() {
		while (true) {
			Job job;
			synchronized (this) {
				while (!cancelled && (paused || jobs.isEmpty())) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (cancelled) return;
				job = (Job) jobs.getFirst();
				working = true;
			}
			try {
				job.item.importFrom(job.source);
			} catch (Exception e) {
				System.err.println("Couldn't import " + job.source + " into " + project.getProjectName() + ": " + e);
			} catch (OutOfMemoryError e) {
				System.err.println("Out of memory importing " + job.source + ": " + e);
			}
			synchronized (this) {
				jobs.remove(job);
				working = false;
			}
			refreshQueue();
		}
	}
}
