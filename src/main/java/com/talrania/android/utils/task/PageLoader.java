/*
 * Walks a DocumentFile tree on a background thread, building a Node tree of entries while keeping
 * running counts of folders, files and bytes. start2 starts a thread that calls run, and run calls
 * scanTree on the root. scanTree recurses into directories, bumps the synchronized counters and
 * reports totals to the LoadCallback after each kept child. At the end run stores the tree in the
 * volatile result, sets loaded and calls onComplete. stop sets a volatile flag that every scanTree
 * loop checks, so a stopped scan still finishes with a partial tree.
 */
package com.talrania.android.utils.task;

import android.support.v4.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public class PageLoader implements Runnable {
	/**
	 * Both methods run on the scanning thread; onComplete is called once per run, also after
	 * stop().
	 */
	public static abstract interface LoadCallback {
		void onProgress(String name, int folderCount, int fileCount,
				long totalSize);

		void onComplete();
	}

	/**
	 * Mutable tree node whose children list is filled in place and returned directly by
	 * getChildren.
	 */
	public static class Node<T> {
		private final T value;
		private final transient List<Node<T>> children;

		public Node(T value) {
			this.value = value;
			this.children = new ArrayList<Node<T>>();
		}

		public T getValue() {
			return this.value;
		}

		public void addChild(Node<T> child) {
			this.children.add(child);
		}

		public void addValue(T t) {
			this.children.add(new Node<T>(t));
		}

		public List<Node<T>> getChildren() {
			return this.children;
		}
	}

	private LoadCallback request;
	private String name;
	private volatile boolean stopped;
	private final int id;
	private final DocumentFile root;
	/**
	 * Null until run finishes; pair with isLoaded before reading it from another thread.
	 */
	private volatile Node<DocumentFile> result;
	private volatile boolean loaded;
	private boolean cancelled = false;
	private int folderCount = 0;
	private int fileCount = 0;
	private long totalSize = 0L;

	private final TransferManager manager;

	public PageLoader(DocumentFile root,
			TransferManager manager) {
		this.root = root;
		this.stopped = false;
		// The id comes from the manager's shared counter, the same one SyncRequest and Task draw
		// from, so ids are distinct across all three on one manager.
		this.id = manager.nextId.incrementAndGet();
		this.manager = manager;
	}

	/**
	 * Children for which isDirectory() is true are scanned recursively, and the rest become leaf values.
	 * stop() ends the loop, but the partial node is still returned.
	 */
	private Node<DocumentFile> scanTree(DocumentFile p) {
		Node<DocumentFile> node = new Node<DocumentFile>(p);
		for (DocumentFile d : p.listFiles()) {
			if (this.stopped) {
				break;
			}
			// Skips, without counting, entries whose getName() starts with a dot, whose length() is zero or
			// less, or whose canRead() is false.
			if (!isIndexable(d)) {
				// This check also applies to directories, so a directory whose length() is zero is
				// neither counted nor descended into.
				continue;
			}
			// The name and length() are recorded for directories as well as files, so totalSize
			// includes what each directory reports.
			setName(d.getName());
			addSize(d.length());
			if (d.isDirectory()) {
				addFolders(1);
				// The child node is attached even when stop() cut its scan short.
				node.addChild(scanTree(d));
			} else {
				addFiles(1);
				node.addValue(d);
			}
			if (this.request != null) {
				this.request.onProgress(getName(), getFolderCount(),
						getFileCount(), getTotalSize());
			}
		}
		return node;
	}

	private boolean isIndexable(DocumentFile doc) {
		return (!doc.getName().startsWith("."))
		&& (doc.length() > 0L) && (doc.canRead());
	}

	public int getId() {
		return this.id;
	}

	public synchronized void addFiles(int files) {
		this.fileCount += files;
	}

	public synchronized void addSize(long size) {
		this.totalSize += size;
	}

	public void setCallback(LoadCallback req) {
		this.request = req;
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized void stop() {
		this.stopped = true;
	}

	public synchronized void addFolders(int folders) {
		this.folderCount += folders;
	}

	/**
	 * Only marks the flag and removes this loader from the manager's pending tasks; stopped is
	 * untouched, so a scan already running goes on.
	 */
	public void cancel() {
		this.cancelled = true;
		this.manager.removePendingTask(this);
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public synchronized int getFileCount() {
		return this.fileCount;
	}

	public synchronized long getTotalSize() {
		return this.totalSize;
	}

	public synchronized int getFolderCount() {
		return this.folderCount;
	}

	public synchronized String getName() {
		return this.name;
	}

	public void start2() {
		// run therefore executes off the caller's thread, and callbacks arrive on this new thread.
		Thread thread = new Thread(this);
		thread.start();
	}

	public Node<DocumentFile> getResult() {
		return this.result;
	}

	public void run() {
		// result is written before loaded; both are volatile, so a thread that sees loaded as true
		// also sees the tree.
		this.result = scanTree(this.root);
		this.loaded = true;

		if (this.request != null)
			this.request.onComplete();
	}
}
