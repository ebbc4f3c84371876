// Stand-in for the token wrapper's private key object: the wrapper is served by no registry and the
// token is a device, so the key is a software java.security.PrivateKey made by BouncyCastle.
package ru.rutoken.pkcs11wrapper.object.key;

import java.security.PrivateKey;

public class Pkcs11PrivateKeyObject {
  private final PrivateKey mKey;

  public Pkcs11PrivateKeyObject(PrivateKey key) {
    mKey = key;
  }

  public PrivateKey getKey() {
    return mKey;
  }
}
