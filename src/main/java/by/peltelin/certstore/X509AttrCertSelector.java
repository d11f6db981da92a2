/*
 * Decides whether an X.509 attribute certificate satisfies whatever criteria have been set through
 * the setters, treating each criterion left null as "don't care". match first runs cheap checks
 * (the whole certificate, serial number, issuer, validity date) and returns false at the first
 * mismatch. It then chains four private matchers with short-circuit evaluation. Holder matching
 * can fall back to an empty X.500 entity name unless a flag forbids it. clone is a shallow
 * Object.clone, so copies share the key-id array, the attribute set and the referenced objects.
 */
package by.peltelin.certstore;

import by.peltelin.crypto.x509.AttrCertIssuer;
import by.peltelin.crypto.x509.GeneralNames;
import by.peltelin.crypto.x509.Holder;
import by.peltelin.crypto.x509.IssuerSerial;
import by.peltelin.crypto.x509.ObjectDigestInfo;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.AuthorityKeyIdentifierExtension;
import sun.security.x509.Extension;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.PKIXExtensions;
import sun.security.x509.X500Name;

/**
 * class for selecting X.509 Attribute Certificates.
 */
public class X509AttrCertSelector implements AttrCertSelector
{

    /**
     * When non-null, the candidate must be equal to this exact certificate.
     */
    private X509AttributeCertificate attributeCertificate;
    /**
     * Public-key certificate that the candidate's holder field must identify; see
     * matchHolderCertificate.
     */
    private X509Certificate holderCertificate;
    private BigInteger serialNumber;
    private Holder holder;
    private AttrCertIssuer issuer;
    /**
     * Instant that must fall inside the candidate's validity period.
     */
    private Date attributeCertificateValid;
    private byte[] authorityKeyId;
    /**
     * OIDs the candidate must all carry; stays null until addAttribute is first called.
     */
    private Set<ObjectIdentifier> hasAttributes;
    /**
     * The default of false lets matchHolder retry with an empty X.500 entity name.
     */
    private boolean disallowHolderEntityNameEmptyX500Name = false;

    public boolean match(X509AttributeCertificate cert)
    {
        if (Util.isDebug())
        {
            // The message is only built when debug is on; the serial number is printed in hex.
            Util.log("X509AttrCertSelector.match(SN: " + cert.getSerialNumber().getNumber().toString(16)
                    + "\n  Issuer: " + cert.getIssuer() 
                    + "\n  Holder: " + cert.getHolder() + ")");
        }

        if (attributeCertificate != null && !attributeCertificate.equals(cert))
        {
            if (Util.isDebug())
            {
                Util.log("X509AttrCertSelector.match: attr certs don't match");
            }
            return false;
        }

        // BigInteger.equals compares by value, so a selector serial of 255 matches a certificate
        // serial encoded as 0xFF.
        if (serialNumber != null && !serialNumber.equals(cert.getSerialNumber().getNumber()))
        {
            if (Util.isDebug())
            {
                Util.log("X509AttrCertSelector.match: serial numbers don't match");
            }
            return false;
        }

        if (issuer != null && !issuer.equals(cert.getIssuer()))
        {
            if (Util.isDebug())
            {
                Util.log("X509AttrCertSelector.match: issuers don't match");
            }
            return false;
        }

        if (attributeCertificateValid != null)
        {
            try
            {
                // checkValidity signals a date outside the window by throwing, and any
                // CertificateException here counts as no match.
                cert.checkValidity(attributeCertificateValid);
            }
            catch (CertificateException e)
            {
                if (Util.isDebug())
                {
                    Util.log("X509AttrCertSelector.match: attribute certificate not within validity period");
                }

                return false;
            }
        }

        // The matchers run left to right and stop at the first false, so later ones are skipped.
        // Each matcher logs its own failure, so only success is logged below.
        boolean result = matchAuthorityKeyId(cert) && matchHolderCertificate(cert) 
                         && matchHasAttributes(cert) && matchHolder(cert);
        
        if (result && Util.isDebug())
        {
            Util.log("X509AttrCertSelector.match returning: true");
        }

        return result;
    }

    private boolean matchHolder(X509AttributeCertificate cert)
    {
        if (holder == null)
        {
            return true;
        }

        // An exact holder match returns true straight away; the fallback below is only tried on
        // inequality.
        if (!holder.equals(cert.getHolder()))
        {
            if (disallowHolderEntityNameEmptyX500Name)
            {
                if (Util.isDebug())
                {
                    Util.log("X509AttrCertSelector.match: holders don't match (disallowHolderEntityNameEmptyX500Name=true)");
                }
                return false;
            }

            // The fallback applies only when the selector's holder has no entity name at all.
            if (holder.getEntityName() != null) {
                if (Util.isDebug())
                {
                    Util.log("X509AttrCertSelector.match: holders don't match (disallowHolderEntityNameEmptyX500Name=false, given entityName isn't empty)");
                }
                return false;
            }

            // Rebuilds the selector's holder as a V2 holder that keeps its base certificate id and
            // object digest info but uses the empty-X500Name entity name. For example, a selector
            // holder with only a base certificate id then matches a certificate holder that has
            // that same id plus the empty entity name.
            Holder fixedHolder = Holder.createV2(holder.getBaseCertificateId(), 
                    Holder.ENTITY_NAME_X500NAME_EMPTY, 
                    holder.getObjectDigestInfo());

            if (!fixedHolder.equals(cert.getHolder())) {
                if (Util.isDebug())
                {
                    Util.log("X509AttrCertSelector.match: holders don't match (disallowHolderEntityNameEmptyX500Name=false, given entityName is empty and fixedHolder=" + fixedHolder + ")");
                }
                return false;
            }

        }
        return true;
    }

    private boolean matchHasAttributes(X509AttributeCertificate cert)
    {
        if (hasAttributes == null)
        {
            return true;
        }

        // Every OID in the set must be present, and the first missing one fails the match.
        for (ObjectIdentifier oid : hasAttributes)
        {
            try
            {
                // Attributes are looked up by the OID's string form, and a null result means
                // absent.
                if (cert.getAttibute(oid.toString()) == null)
                {
                    if (Util.isDebug())
                    {
                        Util.log("X509AttrCertSelector.match: has no attribute " + oid);
                    }
                    return false;
                }
            }
            catch (IOException e)
            {
                // A failure while reading attributes counts as no match. The stack trace is
                // printed only in debug mode.
                if (Util.isDebug())
                {
                    e.printStackTrace();
                }
                return false;
            }
        }

        return true;
    }

    private boolean matchHolderCertificate(X509AttributeCertificate cert)
    {
        if (holderCertificate == null)
        {
            return true;
        }

        // Only the first holder form present on the candidate is checked, in this order: base
        // certificate id, then entity name, then object digest info.
        Holder holder = cert.getHolder();

        IssuerSerial baseCertificateId = holder.getBaseCertificateId();

        if (baseCertificateId != null)
        {
            // Both the serial and the issuer name must agree with the holder certificate's serial
            // number and issuer DN.
            boolean match = baseCertificateId.getSerial().getNumber().equals(holderCertificate.getSerialNumber())
                    && Util.nameMatches((X500Name) (holderCertificate.getIssuerDN()), baseCertificateId.getIssuer());

            if (!match && Util.isDebug())
            {
                Util.log("X509AttrCertSelector.match: holder base certificate id don't match");
            }

            return match;
        }

        // Reached only when there is no base certificate id. The entity name is then compared with
        // the holder certificate's subject, not its issuer.
        GeneralNames entityName = holder.getEntityName();

        if (entityName != null)
        {
            boolean match = Util.nameMatches((X500Name) holderCertificate.getSubjectDN(), entityName);

            if (!match && Util.isDebug())
            {
                Util.log("X509AttrCertSelector.match: holder entity name don't match");
            }

            return match;
        }

        ObjectDigestInfo objectDigestInfo = holder.getObjectDigestInfo();

        if (objectDigestInfo != null)
        {
            // Util.digestMatches compares the holder certificate against the object digest info.
            boolean match = Util.digestMatches(holderCertificate, objectDigestInfo);

            if (!match && Util.isDebug())
            {
                Util.log("X509AttrCertSelector.match: holder object digest info don't match");
            }

            return match;
        }

        // A holder carrying none of the three forms matches any holder certificate.
        return true;
    }

    private boolean matchAuthorityKeyId(X509AttributeCertificate cert)
    {
        if (authorityKeyId == null)
        {
            return true;
        }

        try
        {
            // A certificate without the authority key identifier extension cannot satisfy a set
            // key id and returns false below.
            Extension ext = cert.getExtension(PKIXExtensions.AuthorityKey_Id);

            if (ext == null)
            {
                if (Util.isDebug())
                {
                    Util.log("X509AttrCertSelector.match: no authority key Id extension");
                }
                return false;
            }

            AuthorityKeyIdentifierExtension akie;
            // The extension may come back as a plain Extension, in which case it is re-parsed from
            // its encoded value.
            if (ext instanceof AuthorityKeyIdentifierExtension)
            {
                akie = (AuthorityKeyIdentifierExtension) ext;
            }
            else
            {
                akie = new AuthorityKeyIdentifierExtension(ext.isCritical(), ext.getExtensionValue());
            }

            // The key_id entry can be null when the extension carries only issuer and serial data,
            // and that case is treated as a mismatch.
            KeyIdentifier certAuthKeyId = (KeyIdentifier) akie.get("key_id");

            // Arrays.equals compares byte by byte, so an empty selector array matches only an
            // empty identifier.
            if (certAuthKeyId == null || !Arrays.equals(authorityKeyId, certAuthKeyId.getIdentifier()))
            {
                if (Util.isDebug())
                {
                    Util.log("X509AttrCertSelector.match: authority key Ids don't match");
                }
                return false;
            }

            return true;
        }
        catch (IOException ex)
        {
            // Parse failures of the extension are reported as no match rather than thrown.
            if (Util.isDebug())
            {
                Util.log("X509AttrCertSelector.match: exception in authority key Id check");
            }
            return false;
        }
    }

    @Override
    public Object clone()
    {
        try
        {
            // The copy is shallow: arrays, the attribute set and referenced certificates are
            // shared with the original.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Converts the checked exception into an error, so callers of clone never have to
            // handle CloneNotSupportedException.
            throw new InternalError(e.toString());
        }
    }

    public final X509AttributeCertificate getAttributeCertificate()
    {
        return attributeCertificate;
    }

    public final void setAttributeCertificate(X509AttributeCertificate attributeCertificate)
    {
        this.attributeCertificate = attributeCertificate;
    }

    public final X509Certificate getHolderCertificate()
    {
        return holderCertificate;
    }

    public final void setHolderCertificate(X509Certificate holderCertificate)
    {
        this.holderCertificate = holderCertificate;
    }

    public final BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    public final void setSerialNumber(BigInteger serial)
    {
        serialNumber = serial;
    }

    public final Holder getHolder()
    {
        return holder;
    }

    public final void setHolder(Holder holder)
    {
        this.holder = holder;
    }

    public final AttrCertIssuer getIssuer()
    {
        return issuer;
    }

    public final void setIssuer(AttrCertIssuer issuer)
    {
        this.issuer = issuer;
    }

    public final Date getAttributeCertificateValid()
    {
        return attributeCertificateValid;
    }

    public final void setAttributeCertificateValid(Date attributeCertificateValid)
    {
        this.attributeCertificateValid = attributeCertificateValid;
    }

    public final byte[] getAuthorityKeyId()
    {
        // Returns the stored array itself, so changes made by the caller alter the criterion.
        return authorityKeyId;
    }

    public final void setAuthorityKeyId(byte[] authorityKeyId)
    {
        // The array is kept by reference, not copied.
        this.authorityKeyId = authorityKeyId;
    }

    public final void addAttribute(ObjectIdentifier id)
    {
        // The set is created lazily, so a selector with no added OIDs keeps a null set and skips
        // the attribute check.
        if (hasAttributes == null)
        {
            hasAttributes = new HashSet<ObjectIdentifier>();
        }
        // The HashSet collapses an OID that is already present.
        hasAttributes.add(id);
    }

    public final boolean isDisallowHolderEntityNameEmptyX500Name()
    {
        return disallowHolderEntityNameEmptyX500Name;
    }

    public final void setDisallowHolderEntityNameEmptyX500Name(boolean disallowHolderEmptyEntityName)
    {
        this.disallowHolderEntityNameEmptyX500Name = disallowHolderEmptyEntityName;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Only criteria that are set are listed, one per line.
        builder.append("X509AttrCertSelector [\n");
        if (attributeCertificate != null)
        {
            builder.append("  Attribute Certificate: ");
            builder.append(attributeCertificate);
            builder.append("\n");
        }
        if (holderCertificate != null)
        {
            builder.append("  Holder Certificate: ");
            builder.append(holderCertificate);
            builder.append("\n");
        }
        if (serialNumber != null)
        {
            builder.append("  Serial Number: ");
            builder.append(serialNumber);
            builder.append("\n");
        }
        if (holder != null)
        {
            builder.append("  Holder: ");
            builder.append(holder);
            builder.append("\n");
        }
        if (issuer != null)
        {
            builder.append("  Issuer: ");
            builder.append(issuer);
            builder.append("\n");
        }
        if (attributeCertificateValid != null)
        {
            builder.append("  Attribute Certificate Valid: ");
            builder.append(attributeCertificateValid);
            builder.append("\n");
        }
        if (authorityKeyId != null)
        {
            builder.append("  Authority Key Id: ");
            // The key id is shown in hex through Util.array2hex instead of the array's identity
            // string.
            builder.append(Util.array2hex(authorityKeyId));
            builder.append("\n");
        }
        if (hasAttributes != null)
        {
            builder.append("  Has Attributes: ");
            builder.append(hasAttributes);
            builder.append("\n");
        }
        builder.append("]");
        return builder.toString();
    }
}
