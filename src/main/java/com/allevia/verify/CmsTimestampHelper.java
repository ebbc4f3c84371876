/*
 * Reads certificates and time-stamp tokens out of CMS signatures with BouncyCastle: tokens from a
 * time-stamp attribute, and certificates from an unsigned attribute or from the signed data's
 * certificate store. Every certificate is converted to a JCA X509Certificate through the provider
 * named BC, which must already be registered.
 */
package com.allevia.verify;

import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

public class CmsTimestampHelper {

    /**
     * Identifier of the unsigned attribute whose first value is read as a sequence of
     * certificates.
     */
    private static final ASN1ObjectIdentifier OID_CERTIFICATE_VALUES = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.23");

    /**
     * Returns the time-stamp token in the attribute's first value, or null when it can't be read.
     */
    public static TimeStampToken extractTimeStampToken(Attribute timestampAttr) {
        try {
            // Only the attribute's first value is read; parse failures are logged at ERROR level
            // and turned into null, so callers must check for null.
            return new TimeStampToken(ContentInfo.getInstance(timestampAttr.getAttrValues().getObjectAt(0)));
        } catch (Exception e) {
            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), Common.convertStackTraceToString(e));
            return null;
        }
    }

    public static List<X509Certificate> getCertValuesFromUnsignedAttributes(AttributeTable unsignedAttributes)
            throws CertificateException {
        List<X509Certificate> certificates = new ArrayList<>();
        // A null table or a missing attribute gives an empty list, not an error.
        Attribute certValues = unsignedAttributes == null ? null : unsignedAttributes.get(OID_CERTIFICATE_VALUES);
        if (certValues != null) {
            // Each element of the sequence becomes one certificate, in sequence order; a malformed
            // element throws.
            for (ASN1Encodable certificate : ASN1Sequence.getInstance(certValues.getAttrValues().getObjectAt(0))) {
                certificates.add(toX509(new X509CertificateHolder(Certificate.getInstance(certificate))));
            }
        }
        return certificates;
    }

    public static List<X509Certificate> getCertsFromCMSSignedData(CMSSignedData signedData) throws CertificateException {
        List<X509Certificate> certificates = new ArrayList<>();
        // A null selector matches every certificate in the store.
        for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
            certificates.add(toX509(holder));
        }
        return certificates;
    }

    private static X509Certificate toX509(X509CertificateHolder holder) throws CertificateException {
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
    }
}
