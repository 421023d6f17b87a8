package com.torberel.core.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Marks a project directory as in use by one computer: a lock file in the directory names the
 * holding computer, and an operating-system lock on that file keeps a second program on the same
 * computer out. A directory that does not exist yet (a project being created) is claimed by a
 * file beside it in the root until it is made.
 */
public class DirectoryLock {

	public static final String LOCK_FILE_NAME = "project.lock";

	private static final String CLAIM_SUFFIX = ".lock";

	/** milliseconds after which a claim on a directory being made counts as abandoned */
	private static final long CLAIM_TIMEOUT = 60000;

	/** the lock files this program holds with an operating-system lock */
	private static final Set HELD = new HashSet();

	/** the OS lock covers one byte far past the name, so the name stays readable on every system */
	private static final long LOCK_REGION = 1L << 40;

	private LockContext context = null;
	private File dir = null;
	private File root = null;

	private File lockFile = null;
	private RandomAccessFile file = null;
	private FileLock osLock = null;
	private boolean written = false;

	public DirectoryLock(LockContext context, File dir, File root) {
		this.context = context;
		this.dir = dir;
		this.root = root;
	}

	/**
	 * Returns null when the lock is obtained (or this program holds it already), "" when it is
	 * taken but the operating system can't lock files here, otherwise the name of the computer
	 * holding the directory. A lock file naming this computer, left by a program that has ended,
	 * is taken over. Throws IOException when the lock file can't be written.
	 */
	public String acquire() throws IOException {
		synchronized (HELD) {
			if (written) return null;
			String me = context.getComputerName();
			if (!dir.isDirectory()) return claim(me);
			lockFile = new File(dir, LOCK_FILE_NAME);
			// Held by this program: the lock file is not opened again, as closing it would drop
			// the operating-system lock on some systems.
			if (HELD.contains(lockFile.getCanonicalPath())) return null;

			String holder = readHolder();
			if (holder.length() > 0 && !holder.equalsIgnoreCase(me)) return holder;

			RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
			FileLock lock;
			try {
				lock = raf.getChannel().tryLock(LOCK_REGION, 1, false);
			} catch (IOException | UnsupportedOperationException e) {
				writeHolder(raf, me);
				raf.close();
				written = true;
				return "";
			}
			if (lock == null) {
				// another program on this computer holds it
				raf.close();
				return me;
			}
			// the holder may have changed between the first look and the lock
			byte[] bytes = new byte[(int) raf.length()];
			raf.readFully(bytes);
			holder = new String(bytes, StandardCharsets.UTF_8).trim();
			if (holder.length() > 0 && !holder.equalsIgnoreCase(me)) {
				lock.release();
				raf.close();
				return holder;
			}
			writeHolder(raf, me);
			this.file = raf;
			this.osLock = lock;
			this.written = true;
			HELD.add(lockFile.getCanonicalPath());
			return null;
		}
	}

	/**
	 * Claims a directory about to be made: the claim file is created atomically, so of two
	 * creators only one gets it. A claim older than CLAIM_TIMEOUT was left by a creator that
	 * stopped, and is taken over.
	 */
	private String claim(String me) throws IOException {
		root.mkdirs();
		lockFile = new File(root, dir.getName() + CLAIM_SUFFIX);
		if (!lockFile.createNewFile()) {
			boolean stale = System.currentTimeMillis() - lockFile.lastModified() > CLAIM_TIMEOUT;
			if (!stale) {
				String holder = readHolder();
				return (holder.length() > 0 ? holder : me);
			}
		}
		RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
		try {
			writeHolder(raf, me);
		} finally {
			raf.close();
		}
		written = true;
		return null;
	}

	/**
	 * Gives the directory up: the OS lock is dropped and the lock file removed.
	 */
	public void release() {
		synchronized (HELD) {
			try {
				if (osLock != null) {
					HELD.remove(lockFile.getCanonicalPath());
					osLock.release();
				}
				if (file != null) file.close();
			} catch (IOException e) {
				System.err.println("Couldn't release the lock " + lockFile + ": " + e);
			}
			osLock = null;
			file = null;
			if (written) lockFile.delete();
			written = false;
		}
	}

	private String readHolder() throws IOException {
		if (!lockFile.exists()) return "";
		InputStream in = new FileInputStream(lockFile);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} finally {
			in.close();
		}
	}

	private static void writeHolder(RandomAccessFile raf, String name) throws IOException {
		byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		raf.setLength(0);
		raf.seek(0);
		raf.write(bytes);
		raf.getFD().sync();
	}
}
