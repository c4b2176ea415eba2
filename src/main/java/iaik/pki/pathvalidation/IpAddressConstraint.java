package iaik.pki.pathvalidation;

abstract class IpAddressConstraint {

	protected String address = null; // the ip address of this ip constraint
	protected String subnetMask = null; // the subnet mask
	protected String cidr = null; // constraint in cidr format
	protected int prefixLength = -1; // a prefix length value, if provided
	
	protected boolean ipv4Valid = false;
	protected boolean ipv6Valid = false;
	
	abstract boolean isValidIpv4(String ip);
	
	abstract boolean isValidIpv6(String ip);
	
	// return -1 if no prefix length is set
	int getPrefixLength() {
		return prefixLength;
	}
	
	boolean hasPrefixLength() {
		return isPrefixNotation(cidr);
	}
	
	// splits the cidr into address and subnet mask, null if there is no mask
	protected String[] splitCidr() {
		return splitAddressAndMask(cidr);
	}

	protected String[] splitAddressAndMask(String cidr) {
		String[] cidrParts = null;
		if (cidr != null && cidr.indexOf("/") != -1) {
			cidrParts = new String[2];
			cidrParts[0] = cidr.substring(0, cidr.indexOf("/")); 	// ip
			cidrParts[1] = cidr.substring(cidr.indexOf("/") + 1, cidr.length());		// mask
		}
		return cidrParts;
	}
	
	// divide an ip address string to its equivalent long values
	// 0.0.0.0 will return long[0] = 0 and long[1] = 0
	// 1.3.4.5 will return long[0] = 0 and long[1] = 0x01030405
	// 1:2:3:4:5:6:7:8 would be long[0]=0x0001000200030004 and long[1]=0x0005000600070008
	// n:n:n:n:n:n:n:n would be long[0]=0xnnnnnnnnnnnnnnnn and long[1]=0xnnnnnnnnnnnnnnnn
	abstract protected long[] parseAddress(String address);
	
	//returns length of the address string, i.e. 0.0.0.0 would return 7
	int addressLength() {
		return (address != null) ? address.length() : 0;
	}
	
	//returns length of the subnet mask string, i.e. 255.255.255.255 would return 15
	int subnetMaskLength() {
		return (subnetMask != null) ? subnetMask.length() : 0;
	}
	
	boolean isPrefixNotation(String ipaddressWithPrefix) {
		
		boolean isPrefixNotation = false;
		
		if (ipaddressWithPrefix != null && ipaddressWithPrefix.length() > 0)  {
			String mask = ipaddressWithPrefix.substring(
					ipaddressWithPrefix.indexOf("/")+1, ipaddressWithPrefix.length());
			if (ipaddressWithPrefix.indexOf("/") != -1 && mask.length() < 4) {
				isPrefixNotation = true;
			}
		}
		
		return isPrefixNotation;
	}
	
	// returns true if the input constraint has the same address value as this constraint
	boolean sameAddress(IpAddressConstraint input) {
		return (input != null) ? (this.addressValue()[0] == input.addressValue()[0]) && (this.addressValue()[1] == input.addressValue()[1]) : false;
	}
	
	// returns true if the address of this constraint, masked with the subnet mask
	// (or prefix length) of the input constraint, equals the address of the input
	boolean covers(IpAddressConstraint input) {
		
		if (input == null) return false; // cert has no ip address or is neither ipv4 nor ipv6
		
		long[] thisAddress = this.addressValue();
		long[] inputSubnet = input.addressValue();
		long[] subnetMask = {0, 0};
		
		if (input.hasPrefixLength()) { //prefixLength compatible cidr format -> test
			
			// invalid prefix length -> return false
			if (input.getPrefixLength() < 0) return false;
			
			// build subnetMask according to prefixlength
			boolean ipv4Format = true;
			
			if (!input.isIpv4Valid()) {
				ipv4Format = false;
			}
			
			for (int i = 0; i < input.getPrefixLength() && i < 32; i++) {
				subnetMask[0] = (subnetMask[0] << 1 | (long)1);
			}
			
			for (int i = input.getPrefixLength(); i < 32; i++) {
				subnetMask[0] = (subnetMask[0] << 1);
			}
			
			if (ipv4Format == false) {
				for (int i = 32; i < input.getPrefixLength(); i++) {
					 if (i < 64) {
						 subnetMask[0] = (subnetMask[0] << 1) | (long)1;
					 } else if (i >= 64 && i < 128) {
						 subnetMask[1] = (subnetMask[1] << 1) | (long)1;
					 }
				}
			
				for (int i = Math.max(input.getPrefixLength(), 32); i < 128; i++) {
					if (i < 64) {
	 					 subnetMask[0] = (subnetMask[0] << 1);
					} else if (i >= 64 && i < 128) {
	 					 subnetMask[1] = (subnetMask[1] << 1);
					}
				}
			} else {
				// an IPv4 address is held in the lower word
				subnetMask[1] = subnetMask[0];
				subnetMask[0] = 0;
			}
		} else { 
			// cidr has no prefix notation
			subnetMask = input.subnetMaskValue();
		}
		
		boolean match = true;
		for (int i = 0; i < 2; i++) {
			if ((thisAddress[i] & subnetMask[i]) == inputSubnet[i]) {
				match &= true;
			} else {
				match &= false;
			}
		}
		
		return match;
	}
	
	boolean sameSubnetMask(IpAddressConstraint input) {
		return (input != null) ? (this.subnetMaskValue()[0] == input.subnetMaskValue()[0]) && (this.subnetMaskValue()[1] == input.subnetMaskValue()[1]) : false;
	}
	
	// returns the ipaddress parsed in long values.
	long[] addressValue() {
		return parseAddress(address);
	}
	
	// returns true if constraint includes ipv4 ip address
	boolean isIpv4Valid() {
		return ipv4Valid;
	}
	
	// returns true if constraint includes ipv6 ip address
	boolean isIpv6Valid() {
		return ipv6Valid;
	}

	String getAddress() {
		return address;
	}
	
	String getSubnetMask() {
		return subnetMask;
	}
	
	// returns the subnet mask parsed in long values.
	long[] subnetMaskValue() {
		return parseAddress(subnetMask);
	}
	
	@Override
	public String toString() {
		
		StringBuffer resultBuffer = new StringBuffer();
		resultBuffer.append("iPAddress: ").append(address).append(", SubnetMask: ").append(subnetMask).append("\n");
		return resultBuffer.toString();
	}	
	
	private void printCheck(IpAddressConstraint cert, IpAddressConstraint constraint, long ip, long subnet, long consubnetaddress) {
		
		System.out.println("============================================");
		System.out.println("cert ip:              " + getAddress());
		System.out.println("constraint:           " + constraint.getAddress());
		System.out.println("--------------------------------------------");
		System.out.println("cert ip:              " + ip);
		System.out.println("subnet:               " + subnet);
		System.out.println("certip&subnet:        " + (ip & subnet));
		System.out.println("consubnetaddress:     " + consubnetaddress);		
	}
}
