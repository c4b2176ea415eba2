package iaik.pki.pathvalidation;

import iaik.pki.utils.StringUtil;

/*
 * A valid IPv6 Constraint will be of format:
 * 
 * <IPv6Address>/<SubnetMask>
 * In this format the constraint can be provided to the constructor. Also valid are:
 * 
 * 1. <IPv6Address>
 * 2. <IPv6Address>/<prefixLength>
 * 
 */
class IPv6Constraint extends IPv4Constraint {

	IPv6Constraint() {}
		
	IPv6Constraint(String cidr) {

		this.cidr = cidr;
		
		String[] parts = splitAddressAndMask(cidr);
		
		if (parts != null) { // cidr format is x/y
			address = parts[0];
			subnetMask = parts[1];
		} else {  // cidr format is x
			address = cidr;
		}

		ipv6Valid = isValidIpv6(cidr);
		
		if (hasPrefixLength() && subnetMask != null) {
			
			prefixLength = Integer.parseInt(this.subnetMask);
			
			// make sure prefixlength value is valid
			if (prefixLength < 0 || prefixLength > 128) {
				prefixLength = -1;
			}
		}
	}
	
	@Override
	boolean isValidIpv6(String ip) {

		boolean valid = true;
			
		// minimum length of ipv6 address is 15: 1:1:1:1:1:1:1:1
		// the maximum accepted length is 97
		// ipv4 mapped address will have a maximum length of: 1e1e:2e2e:3e3e:4e4e:5e5e:6e6e:255.255.255.255/127
		if (ip == null || ip.length() < 15 || ip.length() > 97) {
			valid = false;
		} else {

			int fieldDelimitor = StringUtil.attributeCount(ip, ".");
			int colonCounter = StringUtil.attributeCount(ip, ":");
			
			boolean prefixFormat = isPrefixNotation(ip);
			
			if (colonCounter == 7) {} // eight groups of an ipv6 address. This test here is more a technical test than a logical test
			else if (colonCounter == 6 && fieldDelimitor == 3) {} // valid ipv6 address in ipv4 mapped format
			else if (colonCounter == 14 && prefixFormat == false) { // fourteen colons without prefix length
			} else { 
				valid = false;
			}
		}

		return valid;
	}
	
	@Override
	boolean isValidIpv4(String ip) {
		
		return false; // only use this for ipv6 addresses
	}

	@Override
	protected long[] parseAddress(String address) {
		
		long parts[] = null;
		
		if (address.indexOf(":") != -1 && address.indexOf("/") == -1) {
			
			//everything in netmask always two longs, it's a little waste ....but, you know
			parts = new long[2];
				
			String[] addressParts = StringUtil.splitStringByAttribute(address, ":");
			int upperCount = (address.indexOf(".") != -1) ? 4 : (addressParts.length / 2);
			for (int i = 0; i < addressParts.length; i++) {
				if (i < upperCount) {
					// write part of the address to the upper 64 bit
					parts[0] = (parts[0] << 16) | (Long.parseLong(addressParts[i], 16) & 0x0000FFFFL);					
				} else if (addressParts[i].indexOf(".") != -1) { // ipv4 mapped tail fills the last 32 bit
					String[] octets = addressParts[i].split("\\.");
					for (int j = 0; j < octets.length; j++) {
						parts[1] = (parts[1] << 8) | (Long.parseLong(octets[j]) & 0xFFL);
					}
				} else { // write part of the address to the lower 64 bit
					parts[1] = (parts[1] << 16) | (Long.parseLong(addressParts[i], 16) & 0x0000FFFFL);
				}
			}		
		}

		return parts;	
	}	
}
