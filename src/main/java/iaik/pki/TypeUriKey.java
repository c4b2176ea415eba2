/*
 * Key pairing a type with a URI, equal only when both strings match.
 */
package iaik.pki;

class TypeUriKey {
	
	String uri = null;
	String type = null;
	
	/**
	 * Rejecting nulls lets equals and hashCode use both fields unchecked.
	 */
	TypeUriKey (final String type, final String uri) {
		if (type == null) {
			throw (new NullPointerException ("Type must not be null."));
		}
		if (uri == null) {
			throw (new NullPointerException ("URI must not be null."));
		}
		this.uri = uri;
		this.type = type;
	}
	
	public boolean equals (final Object o) {
		boolean result = false;
		if (o instanceof TypeUriKey) {
			TypeUriKey other = (TypeUriKey) o;
			if (other.type.equals (this.type) && other.uri.equals (this.uri)) {
				result = true;
			}
		}
		return (result);
	}
	
	public int hashCode () {
		// ("ab","c") and ("a","bc") share a hash yet stay unequal.
		return (type.concat (uri).hashCode ());
	}
	
}
