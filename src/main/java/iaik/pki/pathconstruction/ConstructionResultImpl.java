package iaik.pki.pathconstruction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Default implementation of the {@link ConstructionResult}-interface.
 *
 */
class ConstructionResultImpl implements ConstructionResult {

	/**
	 * The chains */
	protected List chains = new ArrayList();

	/**
	 * Simple constructor */
	public ConstructionResultImpl() {
	}

	/**
	 * Adds a CertPath to the result */
	void addChain(CertPath chain) {
		// Chains are kept in the order they were added, which is the order they were found.
		chains.add(chain);
	}


	/**
	 * The iterator
	 */
	public Iterator getChainIterator() {
		return chains.iterator();
	}

	/**
	 * #chains
	 */
	public int getChainsCount() {
		return chains.size();
	}
}
