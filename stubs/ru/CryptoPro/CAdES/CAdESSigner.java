// Stand-in for CryptoPro's CAdES library, which no registry serves; it does the work with BouncyCastle.
package ru.CryptoPro.CAdES;

import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Wraps one signer of a BouncyCastle CMSSignedData. Certificates and CRLs are read from the whole
 * signed data, not from this signer alone. The signer's certificate is the first one that matches
 * the signer's SID, by issuer and serial or by key identifier. verify only checks the CMS
 * signature with that certificate: it never reads the crls argument and builds no certificate
 * chain. The type is judged by which CAdES attributes are present, checked from the richest form
 * down to plain PKCS7.
 */
public class CAdESSigner {
    private final SignerInformation signerInfo;
    private final CMSSignedData signedData;

    CAdESSigner(SignerInformation signerInfo, CMSSignedData signedData) {
        this.signerInfo = signerInfo;
        this.signedData = signedData;
    }

    public SignerInformation getSignerInfo() {
        return signerInfo;
    }

    public X509Certificate getSignerCertificate() throws CertificateException {
        return findSignerCertificate(getSignatureCertificates());
    }

    public Set<X509Certificate> getSignatureCertificates() throws CertificateException {
        Set<X509Certificate> certificates = new LinkedHashSet<>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider("BC");
        for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
            certificates.add(converter.getCertificate(holder));
        }
        return certificates;
    }

    public Set<X509CRL> getSignatureCRLs() throws CRLException {
        Set<X509CRL> crls = new LinkedHashSet<>();
        JcaX509CRLConverter converter = new JcaX509CRLConverter().setProvider("BC");
        for (X509CRLHolder holder : signedData.getCRLs().getMatches(null)) {
            crls.add(converter.getCRL(holder));
        }
        return crls;
    }

    /**
     * Checks the signature with the matching certificate of the set.
     */
    public void verify(Set<X509Certificate> certificates, Set<X509CRL> crls) throws Exception {
        X509Certificate certificate = findSignerCertificate(certificates);
        if (certificate == null) {
            throw new CertificateException("The signer's certificate is not found");
        }
        if (!signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificate))) {
            throw new SignatureException("The signature is not valid");
        }
    }

    public CAdESType getSignatureType() {
        AttributeTable unsigned = signerInfo.getUnsignedAttributes();
        AttributeTable signed = signerInfo.getSignedAttributes();
        if (has(unsigned, PKCSObjectIdentifiers.id_aa_ets_certValues)
                && has(unsigned, PKCSObjectIdentifiers.id_aa_ets_revocationValues)
                && has(unsigned, PKCSObjectIdentifiers.id_aa_ets_escTimeStamp)) {
            return CAdESType.CAdES_X_Long_Type_1;
        }
        if (has(unsigned, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)) {
            return CAdESType.CAdES_T;
        }
        if (has(signed, PKCSObjectIdentifiers.id_aa_signingCertificate)
                || has(signed, PKCSObjectIdentifiers.id_aa_signingCertificateV2)) {
            return CAdESType.CAdES_BES;
        }
        return CAdESType.PKCS7;
    }

    private X509Certificate findSignerCertificate(Set<X509Certificate> certificates) throws CertificateException {
        for (X509Certificate certificate : certificates) {
            if (signerInfo.getSID().match(new JcaX509CertificateHolder(certificate))) {
                return certificate;
            }
        }
        return null;
    }

    private static boolean has(AttributeTable table, ASN1ObjectIdentifier oid) {
        return table != null && table.get(oid) != null;
    }
}
