/*
 * Checked exception that carries only a message, with no cause and no extra fields.
 */
package com.talrania.android.utils.cryptoservice.protocol;

public class FscRequestException extends Exception {
	public FscRequestException(String msg) {
		super(msg);
	}
}
