package by.peltelin.certstore;

import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * A {@code CRLSelector} that selects {@code X509CRL}s that match at least one of 
 * the criteria specified in its contained {@code X509CRLSelector}s.
 * 
 */
public class MultipleX509CRLSelector implements CRLSelector {

    private ArrayList<java.security.cert.X509CRLSelector> selectors = new ArrayList<java.security.cert.X509CRLSelector>();

    /**
     * Constructs a new {@code MultipleX509CRLSelector}.
     */
    public MultipleX509CRLSelector() {
        super();
    }

    /**
     * Decides whether a {@code CRL} should be returned from the {@code CertStore}. 
     * Returns {@code true} if at least one criteria is empty!
     * 
     * @param crl
     *            {@code CRL} to be examined
     * @return {@code true} if the {@code CRL} should be returned from the {@code CertStore}; {@code false} otherwise
     * @see CRLSelector#match(CRL)
     */
    public boolean match(CRL crl) {
        for (java.security.cert.X509CRLSelector selector : selectors) {
            if (selector.match(crl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see Object#clone()
     */
    public Object clone() {
        MultipleX509CRLSelector clone = new MultipleX509CRLSelector();
        clone.selectors = (ArrayList<java.security.cert.X509CRLSelector>) this.selectors.clone();
        return clone;
    }

    /* Simple ArrayList methods */

    public int size() {
        return selectors.size();
    }

    public boolean remove(java.security.cert.X509CRLSelector obj) {
        return selectors.remove(obj);
    }

    public Object get(int i) {
        return selectors.get(i);
    }

    public Object remove(int i) {
        return selectors.remove(i);
    }

    public boolean add(java.security.cert.X509CRLSelector obj) {
        return selectors.add(obj);
    }

    public boolean contains(java.security.cert.X509CRLSelector obj) {
        return selectors.contains(obj);
    }

    public Iterator<java.security.cert.X509CRLSelector> iterator() {
        return selectors.iterator();
    }

    public ListIterator<java.security.cert.X509CRLSelector> listIterator(int index) {
        return selectors.listIterator(index);
    }

    /**
     * Returns a {@code String} representation of this {@code MultipleX509CRLSelector}.
     * 
     * @return a {@code String} representation of this {@code MultipleX509CRLSelector}.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MultipleX509CRLSelector: [\n");
        for (java.security.cert.X509CRLSelector selector : selectors) {
            sb.append(X509CRLSelector.toString(selector));
            sb.append("\n");
        }
        sb.append("]");
        return sb.toString();
    }
}
