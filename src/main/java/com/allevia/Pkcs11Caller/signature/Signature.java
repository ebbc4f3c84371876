/*
 * Signs an already computed hash on a token session: signInit binds the private key with the
 * type's mechanism, then sign sends the hash. Each signature type also names the digest type its
 * hash must come from.
 */
package com.allevia.Pkcs11Caller.signature;

import com.allevia.Pkcs11Caller.bcprovider.digest.Digest;
import com.allevia.Pkcs11Caller.exception.Pkcs11Exception;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;

// Signs a hash with a private key on a token session.
public class Signature {
  public enum Type {
    GOSTR3410_2001(0x1201L, Digest.Type.GOSTR3411_94),
    GOSTR3410_2012_256(0x1201L, Digest.Type.GOSTR3411_2012_256),
    GOSTR3410_2012_512(0xD4321006L, Digest.Type.GOSTR3411_2012_512);

    private final long mMechanism;
    private final Digest.Type mDigestType;

    Type(long mechanism, Digest.Type digestType) {
      mMechanism = mechanism;
      mDigestType = digestType;
    }
  }

  private final Type mType;
  private final Pkcs11Session mSession;

  private Signature(Type type, Pkcs11Session session) {
    mType = type;
    mSession = session;
  }

  public static Signature getInstance(Type type, Pkcs11Session session) {
    return new Signature(type, session);
  }

  public Type getType() {
    return mType;
  }

  public Digest.Type getDigestType() {
    return mType.mDigestType;
  }

  /**
   * Must run before sign on the same session.
   */
  public void signInit(Pkcs11PrivateKeyObject privateKey) {
    mSession.signInit(mType.mMechanism, privateKey);
  }

  /**
   * Runtime failures from the session come back as the checked Pkcs11Exception, with the original
   * as its cause.
   */
  public byte[] sign(byte[] digest) throws Pkcs11Exception {
    try {
      return mSession.sign(digest);
    } catch (RuntimeException e) {
      throw new Pkcs11Exception(e);
    }
  }
}
