/*
 * Collects all input in memory and computes the hash in a single session call when doFinal runs,
 * so the token sees the whole message at once. The enum pairs each hash type with the mechanism
 * code passed to the session, its output size in bytes and its OID.
 */
package com.allevia.Pkcs11Caller.bcprovider.digest;

import java.io.ByteArrayOutputStream;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;

// A BouncyCastle Digest whose hash is computed on a token session.
public class Digest implements org.bouncycastle.crypto.Digest {
  public enum Type {
    GOSTR3411_94(0x1210L, 32, "1.2.643.2.2.9"),
    GOSTR3411_2012_256(0xD4321012L, 32, "1.2.643.7.1.1.2.2"),
    GOSTR3411_2012_512(0xD4321013L, 64, "1.2.643.7.1.1.2.3");

    private final long mMechanism;
    private final int mSize;
    private final String mOid;

    Type(long mechanism, int size, String oid) {
      mMechanism = mechanism;
      mSize = size;
      mOid = oid;
    }

    public String getOid() {
      return mOid;
    }
  }

  private final Type mType;
  private final Pkcs11Session mSession;
  private final ByteArrayOutputStream mData = new ByteArrayOutputStream();

  private Digest(Type type, Pkcs11Session session) {
    mType = type;
    mSession = session;
  }

  public static Digest getInstance(Type type, Pkcs11Session session) {
    return new Digest(type, session);
  }

  @Override
  public String getAlgorithmName() {
    return mType.name();
  }

  @Override
  public int getDigestSize() {
    return mType.mSize;
  }

  @Override
  public void update(byte in) {
    mData.write(in);
  }

  @Override
  public void update(byte[] in, int inOff, int len) {
    mData.write(in, inOff, len);
  }

  @Override
  public int doFinal(byte[] out, int outOff) {
    // The whole buffered message goes in one call; out must have room from outOff for the digest,
    // which is 32 or 64 bytes depending on the type.
    byte[] digest = mSession.digest(mType.mMechanism, mData.toByteArray());
    System.arraycopy(digest, 0, out, outOff, digest.length);
    // Clearing the buffer lets the same instance hash a new message.
    reset();
    return digest.length;
  }

  @Override
  public void reset() {
    mData.reset();
  }
}
