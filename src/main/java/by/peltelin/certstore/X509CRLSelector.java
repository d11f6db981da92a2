/*
 * Extends the standard X.509 CRL selector with an attribute certificate field and builds readable
 * multi-line descriptions of CRL selectors. The instance toString lists only the criteria that are
 * set: issuers as a hex dump plus a decoded name, CRL number bounds, date, the certificate being
 * checked, and the attribute certificate. The static toString gives the same layout for any
 * CRLSelector. Classes whose package starts with "by.peltelin" use their own toString, and plain
 * standard X.509 selectors get the layout without the attribute certificate line.
 */
package by.peltelin.certstore;

import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.io.IOException;
import java.security.cert.CRLSelector;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import sun.security.util.HexDumpEncoder;
import sun.security.x509.X500Name;

/**
 * A class for extending java.security.cert.X509CRLSelector
 *
 */
public class X509CRLSelector extends java.security.cert.X509CRLSelector
{

    /**
     * Extra criterion held next to the inherited ones; within this class it is read only by its
     * getter and by toString.
     */
    private X509AttributeCertificate attributeCertificateChecking;

    public X509AttributeCertificate getAttributeCertificateChecking()
    {
        return attributeCertificateChecking;
    }

    public void setAttributeCertificateChecking(X509AttributeCertificate attributeCertificateChecking)
    {
        this.attributeCertificateChecking = attributeCertificateChecking;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("X509CRLSelector: [\n");
        // A null issuer collection means no issuer criterion was set, so the whole IssuerNames
        // block is left out.
        if (getIssuers() != null)
        {
            sb.append("  IssuerNames: [\n");
            Iterator<X500Principal> i = getIssuers().iterator();
            while (i.hasNext())
            {
                X500Principal next = i.next();
                HexDumpEncoder enc = new HexDumpEncoder();
                try
                {
                    // The hex dump is appended before the name is parsed, so if parsing fails the
                    // dump stays in the output.
                    sb.append("    Issuer (hex): \n" + enc.encodeBuffer(next.getEncoded()));
                    sb.append("    Issuer: " + new X500Name(next.getEncoded()).toString() + "\n\n");
                }
                catch (IOException e)
                {
                    // Reached when X500Name cannot parse the encoded bytes; the principal's own
                    // getName form stands in for the decoded name.
                    sb.append("    Issuer: " + next.getName() + "\n");
                }
            }
            sb.append("  ]\n");
        }
        if (getMinCRL() != null)
        {
            sb.append("  minCRLNumber: " + getMinCRL() + "\n");
        }
        if (getMaxCRL() != null)
        {
            sb.append("  maxCRLNumber: " + getMaxCRL() + "\n");
        }
        if (getDateAndTime() != null)
        {
            sb.append("  dateAndTime: " + getDateAndTime() + "\n");
        }
        if (getCertificateChecking() != null)
        {
            sb.append("  Certificate being checked: " + getCertificateChecking() + "\n");
        }
        if (attributeCertificateChecking != null)
        {
            sb.append("  Attribute certificate being checked: " + attributeCertificateChecking + "\n");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Formats any CRL selector, falling back to String.valueOf when there is no X.509 data to lay
     * out.
     */
    public static String toString(CRLSelector sel)
    {
        // Package-local subclasses already print their extra fields, so their own toString is
        // preferred over the generic layout below.
        if (sel != null && sel.getClass().getPackage().getName().startsWith("by.peltelin"))
        {
            return sel.toString();
        }

        // A null selector also fails this instanceof test and so yields the text "null".
        if (!(sel instanceof java.security.cert.X509CRLSelector))
        {
            return String.valueOf(sel);
        }

        // The standard selector has no attribute certificate field, so this layout ends after the
        // certificate-being-checked line.
        java.security.cert.X509CRLSelector selector = (java.security.cert.X509CRLSelector) sel;
        StringBuilder sb = new StringBuilder();
        sb.append("X509CRLSelector: [\n");
        if (selector.getIssuers() != null)
        {
            sb.append("  IssuerNames: [\n");
            Iterator<X500Principal> i = selector.getIssuers().iterator();
            while (i.hasNext())
            {
                X500Principal next = i.next();
                HexDumpEncoder enc = new HexDumpEncoder();
                try
                {
                    sb.append("    Issuer (hex): \n" + enc.encodeBuffer(next.getEncoded()));
                    sb.append("    Issuer: " + new X500Name(next.getEncoded()).toString() + "\n\n");
                }
                catch (IOException e)
                {
                    sb.append("    Issuer: " + next.getName() + "\n");
                }
            }
            sb.append("  ]\n");
        }
        if (selector.getMinCRL() != null)
        {
            sb.append("  minCRLNumber: " + selector.getMinCRL() + "\n");
        }
        if (selector.getMaxCRL() != null)
        {
            sb.append("  maxCRLNumber: " + selector.getMaxCRL() + "\n");
        }
        if (selector.getDateAndTime() != null)
        {
            sb.append("  dateAndTime: " + selector.getDateAndTime() + "\n");
        }
        if (selector.getCertificateChecking() != null)
        {
            sb.append("  Certificate being checked: " + selector.getCertificateChecking() + "\n");
        }
        sb.append("]");
        return sb.toString();
    }

}
