/*
 * Extends the standard PKIX parameter set with an ordered list of attribute-certificate path
 * checkers. Both constructors start the list empty, and checkers are appended in call order.
 * Neither the getter nor clone hands out the stored checker objects; each gives per-checker
 * clones, so changes made to returned checkers do not reach this instance.
 */
package by.peltelin.crypto.certpath;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AvPKIXParameters extends PKIXParameters {
	private List<PKIXAttrCertPathChecker> attrCertPathCheckers;

	public AvPKIXParameters(Set<TrustAnchor> trustAnchors) throws InvalidAlgorithmParameterException {
		super(trustAnchors);
		attrCertPathCheckers = new ArrayList<PKIXAttrCertPathChecker>();
	}

	public AvPKIXParameters(KeyStore keystore) throws KeyStoreException, InvalidAlgorithmParameterException {
		super(keystore);
		attrCertPathCheckers = new ArrayList<PKIXAttrCertPathChecker>();
	}

	public void addAttrCertPathChecker(PKIXAttrCertPathChecker checker) {
		// Null and duplicate checkers are stored as given; a null entry would make the getter and
		// clone throw when they call clone on it.
		attrCertPathCheckers.add(checker);
	}

	public List<PKIXAttrCertPathChecker> getAttrCertPathCheckers() {
		List<PKIXAttrCertPathChecker> tmpList = new ArrayList<PKIXAttrCertPathChecker>();
		Iterator<PKIXAttrCertPathChecker> iter = attrCertPathCheckers.iterator();
		while (iter.hasNext()) {
			tmpList.add((PKIXAttrCertPathChecker) iter.next().clone());
		}
		// The read-only wrapper blocks adding or removing entries, and the entries are fresh
		// clones, so callers cannot alter this instance's list.
		return Collections.unmodifiableList(tmpList);
	}

	@Override
	public Object clone() {
		AvPKIXParameters copy = (AvPKIXParameters) super.clone();
		if (attrCertPathCheckers != null) {
			// super.clone copies only the list reference, so without a new list the copy and the
			// original would share and mutate one list.
			copy.attrCertPathCheckers = new ArrayList<PKIXAttrCertPathChecker>(attrCertPathCheckers.size());
			for (PKIXAttrCertPathChecker checker : attrCertPathCheckers) {
				copy.attrCertPathCheckers.add((PKIXAttrCertPathChecker) checker.clone());
			}
		}
		return copy;
	}
}
