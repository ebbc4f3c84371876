/*
 * Wraps a parsed X.509 certificate together with the id, alias and CSP flag it was found under,
 * and reads its fields as plain values: a SHA-1 fingerprint, validity in epoch milliseconds, full
 * and single-attribute names, and a hexadecimal serial number. Every reader works on the same
 * holder, so the results always describe one certificate.
 */
package com.allevia.Pkcs11Caller;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Hex;

// A certificate of a token object, or of a CSP container (then its id is the container's name).
public class Certificate {
  private final X509CertificateHolder mCertificateHolder;
  private final String mId;
  private final String mAlias;
  private final boolean mIsCSP;

  public Certificate(X509CertificateHolder certificateHolder, String id, String alias, boolean isCSP) {
    mCertificateHolder = certificateHolder;
    mId = id;
    mAlias = alias;
    mIsCSP = isCSP;
  }

  public X509CertificateHolder getCertificateHolder() {
    return mCertificateHolder;
  }

  public String id() {
    return mId;
  }

  public String alias() {
    return mAlias;
  }

  public boolean isCSP() {
    return mIsCSP;
  }

  /**
   * Lower-case hex of the SHA-1 hash of the DER encoding; a missing algorithm or an encoding
   * failure becomes an unchecked IllegalStateException.
   */
  public String fingerprint() {
    try {
      return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(mCertificateHolder.getEncoded()));
    } catch (NoSuchAlgorithmException | IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public long getNotBefore() {
    return mCertificateHolder.getNotBefore().getTime();
  }

  public long getNotAfter() {
    return mCertificateHolder.getNotAfter().getTime();
  }

  public String getSubject() {
    return mCertificateHolder.getSubject().toString();
  }

  public String getIssuer() {
    return mCertificateHolder.getIssuer().toString();
  }

  public String getSubjectFriendlyName() {
    return getValue(mCertificateHolder.getSubject(), BCStyle.CN);
  }

  public String getIssuerFriendlyName() {
    return getValue(mCertificateHolder.getIssuer(), BCStyle.CN);
  }

  public String getSubjectOrganizationName() {
    return getValue(mCertificateHolder.getSubject(), BCStyle.O);
  }

  /**
   * Upper-case hexadecimal with no leading zeros: serial 255 gives FF, and serial 4096 gives 1000.
   */
  public String getSerialNumber() {
    return mCertificateHolder.getSerialNumber().toString(16).toUpperCase();
  }

  /**
   * Returns the value of the first attribute of the first RDN of that type, or an empty string
   * when the name has none: for CN=A,O=B and type CN it returns A.
   */
  private static String getValue(X500Name name, ASN1ObjectIdentifier type) {
    RDN[] rdns = name.getRDNs(type);
    return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
  }
}
