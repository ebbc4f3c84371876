/*
 * Adapts a PKCS#11 session to Bouncy Castle's ContentSigner so GOST signatures can be produced on
 * the token. Data written to getOutputStream is hashed by a Digest chosen from the signature's
 * digest type, and getSignature finishes that hash and has the Signature sign it. signInit must be
 * called with the private key before getSignature. A separate DigestProvider, built on the same
 * digest type, is exposed for callers that need digest calculators.
 */
package com.allevia.Pkcs11Caller.bcprovider;

import com.allevia.Pkcs11Caller.bcprovider.digest.Digest;
import com.allevia.Pkcs11Caller.exception.Pkcs11Exception;
import com.allevia.Pkcs11Caller.signature.Signature;

import java.io.OutputStream;
import java.security.InvalidParameterException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.io.DigestOutputStream;
import org.bouncycastle.operator.ContentSigner;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;

class GostContentSigner implements ContentSigner {
  private final Signature mSignature;
  private final Digest mDigest;
  private final DigestOutputStream mDigestStream;
  private final DigestProvider mDigestProvider;

  /**
   * The digest type is taken from the Signature, so the stream hash always matches the chosen GOST
   * signature variant.
   */
  GostContentSigner(Signature.Type signatureType, Pkcs11Session session) {
    mSignature = Signature.getInstance(signatureType, session);
    mDigest = Digest.getInstance(mSignature.getDigestType(), session);
    mDigestProvider = new DigestProvider(new GostDigestCalculator(mSignature.getDigestType(), session));
    mDigestStream = new DigestOutputStream(mDigest);
  }

  // Returns the identifier of the signature algorithm used by this signer.
  @Override
  public AlgorithmIdentifier getAlgorithmIdentifier() {
    switch (mSignature.getType()) {
      case GOSTR3410_2001:
        return new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3410_2001);
      case GOSTR3410_2012_256:
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.7.1.1.1.1"));
      case GOSTR3410_2012_512:
        return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.7.1.1.1.2"));
    }
    // Reached only when the signature type is none of the three GOST variants handled above.
    throw new InvalidParameterException();
  }

  // Returns an OutputStream to which the data to be signed is to be written.
  @Override
  public OutputStream getOutputStream() {
    return mDigestStream;
  }

  // When you have finished writing data to the output stream the signature bytes can be gathered
  // from this method
  @Override
  public byte[] getSignature() {
    byte[] digest;

    try {
      // The buffer is sized from the digest so doFinal fills it exactly from offset zero.
      digest = new byte[mDigest.getDigestSize()];
      mDigest.doFinal(digest, 0);

      return mSignature.sign(digest);
    } catch (Pkcs11Exception e) {
      // PKCS#11 failures are rethrown unchecked because ContentSigner.getSignature declares no
      // checked exceptions.
      throw new RuntimeException(e);
    }
  }

  DigestProvider getDigestProvider() {
    return mDigestProvider;
  }

  void signInit(Pkcs11PrivateKeyObject privateKey) {
    mSignature.signInit(privateKey);
  }
}
