/*
 * Hands out one fixed digest calculator for any requested algorithm identifier, ignoring the
 * identifier, so every digest request goes through the same calculator.
 */
package com.allevia.Pkcs11Caller.bcprovider;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;

class DigestProvider implements DigestCalculatorProvider {
  private final DigestCalculator mDigestCalculator;

  DigestProvider(DigestCalculator digestCalculator) {
    mDigestCalculator = digestCalculator;
  }

  @Override
  public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier) {
    return mDigestCalculator;
  }
}
