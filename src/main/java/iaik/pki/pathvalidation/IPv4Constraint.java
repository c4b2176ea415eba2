package iaik.pki.pathvalidation;

import iaik.pki.utils.StringUtil;

/*
 * A valid IPv4 Constraint will be of format:
 * 
 * <IPv4Address>/<SubnetMask>
 * In this format the constraint can be provided to the constructor. Also valid are:
 * 
 * 1. <IPv4Address>
 * 2. <IPv4Address>/<prefixLength>
 *  
 */
class IPv4Constraint extends IpAddressConstraint {

	IPv4Constraint() {}
	
	IPv4Constraint(String cidr) {
		
		this.cidr = cidr;
		
		String[] parts = splitAddressAndMask(cidr);
		
		if (parts != null) { // cidr format is x/y
			address = parts[0];
			subnetMask = parts[1];
		} else {  // cidr format is x
			address = cidr;
		}	
		
		ipv4Valid = isValidIpv4(address);
		
		if (hasPrefixLength() && subnetMask != null) {
			prefixLength = Integer.parseInt(this.subnetMask);
			
			// make sure prefixlength value is valid
			if (prefixLength < 0 || prefixLength > 32) {
				prefixLength = -1;
			}
		}
	}
	
	@Override
	boolean isValidIpv4(String ip) {
		
		boolean valid = true;
		
		// minimum length of ipv4 address is 7: 0.0.0.0
		// maximum length is 18: 255.255.255.255/32
		if (ip == null || ip.length() < 7 || ip.length() > 18) {
			valid = false;
		} else {
		
			int memberCounter = StringUtil.attributeCount(ip, ".");
			int colonCounter = StringUtil.attributeCount(ip, ":");
			
			boolean prefixFormat = isPrefixNotation(ip);
			
			if (memberCounter == 3) { // an address in octet notation, so ipv4 is true
			} else if (memberCounter == 6 && prefixFormat == true) { // this is not a valid ipv4 address
				valid = false;
			} else if (memberCounter == 3 && prefixFormat == true) { // this address is in prefix notation, which is in ipv6 format
				valid = false;
			} else if (colonCounter > 0) { // this is not a valid ipv4 address
				valid = false;
			} else {
				valid = false;
			}
		}

		return valid;
	}
	
	@Override
	boolean isValidIpv6(String ip) {
		
		return false; // only use this for ivp4 address
	}
	
	@Override
	protected long[] parseAddress(String address) {
		
		long parts[] = null;
		
		if (address.indexOf(".") != -1 && address.indexOf("/") == -1) {
			
			//everthing in netmask always two longs, it's a little waste .... but ...
			parts = new long[2];
				
			String[] addressParts = StringUtil.splitStringByAttribute(address, ".");
			for (int i = 0; i < addressParts.length; i++) {
				parts[1] = (parts[1] << 8) | (Long.parseLong(addressParts[i]) & 0xFFL);
			}			
		}

		return parts;
	}
}
