package com.talrania.android.utils.common;

import android.app.Activity;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import com.talrania.android.utils.cmis.event.WaitSignal;
import com.talrania.android.utils.logging.Log2;

import java.util.concurrent.TimeUnit;

public class KeyChainAliasWaiter implements KeyChainAliasCallback {
	protected static final Log2 LOG = Log2.getLogger(KeyChainAliasWaiter.class);
	
	private String preferredAlias;
	private String host;
	private int port;
	private final WaitSignal waiter = new WaitSignal();
	private String selectedAlias;
	private boolean aliasSelected = false;
	
	public KeyChainAliasWaiter(Activity activity, String host, int port, String prefAlias) {
		this.host = host;
		this.port = port;
		this.preferredAlias = prefAlias;
		
		// The chooser is started from the constructor. Its result arrives later through alias();
		// only RSA keys are offered, and host, port and alias are passed as hints.
		KeyChain.choosePrivateKeyAlias(activity, this, 
				new String[]{"RSA"}, null, this.host, this.port, this.preferredAlias);
	}
	
	public String getSelectedAlias() {
		synchronized (this) {
			return isAliasSelected() ? selectedAlias : null;
		}
	}
	
	protected void setSelectedAlias(String selectedAlias) {
		synchronized (this) {
			this.selectedAlias = selectedAlias;
			this.aliasSelected = true;
		}
		// The signal is sent after the flag is set and the lock is released, so a waiter that
		// wakes always sees the new value.
		waiter.signal(); 
	}

	@Override
	public void alias(String alias) {
		setSelectedAlias(alias);
	}
	
	protected boolean isAliasSelected() {
		return aliasSelected;
	}
	
	/**
	 * Blocks until alias() has run or the thread is interrupted. Each wait lasts at most 300
	 * seconds, and the flag is rechecked under the lock, so a timeout or a missed signal only
	 * causes another check. Returns false only on an interrupt. The alias itself may be null when
	 * the chooser is cancelled.
	 */
	public boolean awaitAlias() {
		boolean set;
		synchronized (this) {
			set = isAliasSelected();
		}
		while (!set && !Thread.currentThread().isInterrupted()) {
			waiter.await(TimeUnit.SECONDS.toMillis(300));
			synchronized (this) {
				set = isAliasSelected();
			}
		}
		
		return set;
	}

}
