/*
 * An IOException that keeps the originating MessagingException in a field and uses the given text
 * as its message.
 */
package iaik.smime;

import java.io.IOException;

import javax.mail.MessagingException;

final class MessagingIOException extends IOException {
	
	private final MessagingException cause;
	
	MessagingIOException(MessagingException cause, String exceptionAsString){
		super(exceptionAsString);
		this.cause = cause;
	}
}
