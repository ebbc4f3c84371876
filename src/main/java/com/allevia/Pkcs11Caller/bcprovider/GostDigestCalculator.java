/*
 * Adapts the token-computed Digest to a digest calculator: bytes written to the output stream are
 * buffered in the Digest, and getDigest makes the session hash them and then clears the buffer.
 */
package com.allevia.Pkcs11Caller.bcprovider;

import com.allevia.Pkcs11Caller.bcprovider.digest.Digest;

import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.io.DigestOutputStream;
import org.bouncycastle.operator.DigestCalculator;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;

class GostDigestCalculator implements DigestCalculator {
  private final Digest.Type mType;
  /**
   * There is one stream per calculator, and it can be reused after each getDigest because the
   * digest resets.
   */
  private final DigestOutputStream mDigestStream;

  GostDigestCalculator(Digest.Type type, Pkcs11Session session) {
    mType = type;
    mDigestStream = new DigestOutputStream(Digest.getInstance(type, session));
  }

  @Override
  public AlgorithmIdentifier getAlgorithmIdentifier() {
    // The identifier carries only the type's OID, with no parameters.
    return new AlgorithmIdentifier(new ASN1ObjectIdentifier(mType.getOid()));
  }

  @Override
  public OutputStream getOutputStream() {
    return mDigestStream;
  }

  @Override
  public byte[] getDigest() {
    return mDigestStream.getDigest();
  }
}
