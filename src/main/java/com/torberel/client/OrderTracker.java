package com.torberel.client;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A one-shot "done" latch for a step of a dialog flow. Waiting on the event thread keeps the
 * windows working (a secondary event loop) until the step is marked done.
 */
public class OrderTracker {

	private boolean done = false;
	private List loops = new ArrayList();

	public synchronized boolean isDone() {
		return this.done;
	}

	public void markDone() {
		List waiting;
		synchronized (this) {
			this.done = true;
			notifyAll();
			waiting = new ArrayList(loops);
			loops.clear();
		}
		for (Iterator i = waiting.iterator(); i.hasNext();) {
			((SecondaryLoop) i.next()).exit();
		}
	}

	/**
	 * Returns once the step is done. An interrupt does not end the wait; it is kept for the caller
	 * to see afterwards.
	 */
	public void waitUntilDone() {
		if (EventQueue.isDispatchThread()) {
			SecondaryLoop loop;
			synchronized (this) {
				if (done) return;
				loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
				loops.add(loop);
			}
			// an exit() that comes before enter() makes enter() return at once
			loop.enter();
			return;
		}
		boolean interrupted = false;
		synchronized (this) {
			while (!done) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}
}
