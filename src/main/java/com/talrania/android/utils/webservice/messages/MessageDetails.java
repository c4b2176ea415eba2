/*
 * Turns a conversation message in JSON into a serializable value holding the text, subject and
 * three recipient lists. fromJson reads each recipient field as text and hands it to parseUsers,
 * which accepts one user object or an array of them and builds each Recipient through
 * Recipient.fromJson. Recipients without an address are dropped, and Recipient equality, hashing
 * and toString all rest on that address.
 */
package com.talrania.android.utils.webservice.messages;

import com.talrania.android.utils.common.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetails implements Serializable {

	private final String sender;
	private final String message;
	private final String subject;
	private final String conversationKey;
	/**
	 * Each list is null when its field is absent or unparsable, and may be empty when an array
	 * held no usable entry.
	 */
	private final List<Recipient> notAcceptedUsers;
	private final List<Recipient> notInvitedUsers;
	private final List<Recipient> allUsers;

	protected MessageDetails(String key, String sender, String message, String subject, List<Recipient> notAcceptedUsers, List<Recipient> notInvitedUsers, List<Recipient> allUsers) {
		this.conversationKey = key;
		this.sender = sender;
		this.message = message;
		this.subject = subject;
		this.notAcceptedUsers = notAcceptedUsers;
		this.notInvitedUsers = notInvitedUsers;
		this.allUsers = allUsers;
	}

	protected static MessageDetails fromJson(String conversationKey, String sender, JSONObject jsonObject) {
		// An array message is joined with newlines; a newline is added only once text exists, so
		// ["", "a", "b"] gives "a\nb" with no leading break.
		final JSONArray jsonMessage = jsonObject.optJSONArray("message");
		final String message;
		if ( jsonMessage != null ) {
			final StringBuilder sb = new StringBuilder();
			final int len = jsonMessage.length();
			for ( int i = 0; i < len; i++ ) {
				if ( sb.length() != 0 ) {
					sb.append("\n");
				}
				sb.append(jsonMessage.optString(i));
			}
			message = sb.toString();
		}
		else {
			// A non-array value is taken as plain text, and a missing one gives null.
			message = jsonObject.optString("message", null);
		}

		final String subject = jsonObject.optString("subject", null);

		// optString returns the JSON text of a nested object or array, which parseUsers parses
		// again.
		final List<Recipient> notAcceptedUsers = parseUsers(jsonObject.optString("notacceptedusers", null));
		final List<Recipient> notInvitedUsers = parseUsers(jsonObject.optString("notinvitedusers", null));
		final List<Recipient> allUsers = parseUsers(jsonObject.optString("allusers", null));

		return new MessageDetails(conversationKey, sender, message, subject, notAcceptedUsers, notInvitedUsers, allUsers);
	}

	/**
	 * Returns null for null input or text that is neither a JSON object nor an array; an object
	 * with no address also yields null, since the array retry then fails.
	 */
	private static List<Recipient> parseUsers(String jsonUsers) {
		List<Recipient> result = null;
		if ( jsonUsers != null ) {
			//try parse object
			try {
				final JSONObject jsonUser = new JSONObject(jsonUsers);
				if ( jsonUser != null ) {
					final Recipient u = Recipient.fromJson(jsonUser);
					if ( u != null ) {
						result = new ArrayList<Recipient>(1);
						result.add(u);
					}
				}
			}
			catch ( JSONException ignored ) {}
			//try parse array
			if ( result == null ) {
				try {
					final JSONArray jsonUsersArray = new JSONArray(jsonUsers);
					if ( jsonUsersArray != null ) {
						result = new ArrayList<Recipient>(jsonUsersArray.length());
						final int len = jsonUsersArray.length();
						// Entries that are not objects or lack an address are skipped, so the list
						// can end up empty.
						for ( int i = 0; i < len; i++ ) {
							final JSONObject jsonUser = jsonUsersArray.optJSONObject(i);
							if ( jsonUser != null ) {
								final Recipient u = Recipient.fromJson(jsonUser);
								if ( u != null ) {
									result.add(u);
								}
							}
						}
					}
				}
				catch ( JSONException ignored ) {}
			}
		}
		return result;
	}

	public String getSender() {
		return sender;
	}

	public String getMessage() {
		return message;
	}

	public String getSubject() {
		return subject;
	}

	public static class Recipient implements Serializable, Comparable {
		private final String address;
		private final String surname;
		private final String firstName;
		private final String mail;

		public Recipient(String address, String surname, String firstName, String mail) {
			this.address = address;
			this.surname = surname;
			this.firstName = firstName;
			this.mail = mail;
		}

		protected static Recipient fromJson(JSONObject jsonObject) {
			final String address = jsonObject.optString("apiuobjaddress", null);
			final String surname = jsonObject.optString("apiusurname", null);
			final String firstName = jsonObject.optString("apiufirstname", null);
			final String mail = jsonObject.optString("apiumail", null);
			// An empty or missing address rejects the entry, so every Recipient built here has
			// one.
			return StringUtils.isNullOrEmpty(address) ? null : new Recipient(address, surname, firstName, mail);
		}

		/**
		 * Orders by the first field present on both sides among surname, mail and address, then
		 * breaks ties by first name; for example surnames Lee and lee compare equal, so first name
		 * Anna sorts before Ben.
		 */
		public int compareWith(Recipient o) {
			int result = 0;
			if ( surname != null && o.surname != null ) {
				result = surname.compareToIgnoreCase(o.surname);
			}
			else if ( mail != null && o.mail != null ) {
				result = mail.compareToIgnoreCase(o.mail);
			}
			else if ( address != null && o.address != null ) {
				result = address.compareToIgnoreCase(o.address);
			}
			if ( result == 0 && firstName != null && o.firstName != null ) {
				result = firstName.compareToIgnoreCase(o.firstName);
			}
			return result;
		}

		protected JSONObject toJson() throws JSONException {
			final JSONObject jsonObject = new JSONObject();
			// Writes a type marker first and omits null fields.
			jsonObject.put("_", "JSAPIUser");
			if ( address != null ) {
				jsonObject.put("apiuobjaddress", address);
			}
			if ( firstName != null ) {
				jsonObject.put("apiufirstname", firstName);
			}
			if ( surname != null ) {
				jsonObject.put("apiusurname", surname);
			}
			if ( mail != null ) {
				jsonObject.put("apiumail", mail);
			}
			return jsonObject;
		}

		@Override
		public int compareTo(Object o) {
			return compareWith((Recipient) o);
		}

		@Override
		public boolean equals(Object o) {
			// Only the address counts, so two recipients with different names but one address are
			// equal.
			return o == this || o instanceof Recipient && ((Recipient) o).address.equals(address);
		}

		@Override
		public int hashCode() {
			return address.hashCode();
		}

		@Override
		public String toString() {
			return address;
		}
	}
}
