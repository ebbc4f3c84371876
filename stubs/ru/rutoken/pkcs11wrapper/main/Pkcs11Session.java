// Stand-in for the token wrapper's session: the wrapper is served by no registry and the token is a
// device, so this session hashes and signs in software with BouncyCastle's GOST code.
package ru.rutoken.pkcs11wrapper.main;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.crypto.signers.ECGOST3410_2012Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;

/**
 * Each sign needs its own signInit first, because sign drops the signer after one signature. Each
 * half of the result is padded to the byte length of the curve order, so a 256-bit order gives two
 * 32-byte halves, 64 bytes in all.
 */
public class Pkcs11Session {
  private ECGOST3410Signer mSigner;
  private int mHalfSize;

  public byte[] digest(long mechanism, byte[] data) {
    org.bouncycastle.crypto.Digest digest;
    if (mechanism == 0x1210L) {
      digest = new GOST3411Digest();
    } else if (mechanism == 0xD4321012L) {
      digest = new GOST3411_2012_256Digest();
    } else if (mechanism == 0xD4321013L) {
      digest = new GOST3411_2012_512Digest();
    } else {
      throw new IllegalArgumentException("Unknown digest mechanism " + mechanism);
    }
    byte[] out = new byte[digest.getDigestSize()];
    digest.update(data, 0, data.length);
    digest.doFinal(out, 0);
    return out;
  }

  public void signInit(long mechanism, Pkcs11PrivateKeyObject key) {
    if (mechanism != 0x1201L && mechanism != 0xD4321006L) {
      throw new IllegalArgumentException("Unknown sign mechanism " + mechanism);
    }
    ECPrivateKeyParameters keyParameters;
    try {
      keyParameters = (ECPrivateKeyParameters) PrivateKeyFactory.createKey(key.getKey().getEncoded());
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
    mSigner = mechanism == 0x1201L ? new ECGOST3410Signer() : new ECGOST3410_2012Signer();
    mSigner.init(true, new ParametersWithRandom(keyParameters, new SecureRandom()));
    mHalfSize = (keyParameters.getParameters().getN().bitLength() + 7) / 8;
  }

  // Returns s then r, each half of the signature.
  public byte[] sign(byte[] hash) {
    if (mSigner == null) {
      throw new IllegalStateException("Sign is not initialized");
    }
    BigInteger[] rs = mSigner.generateSignature(hash);
    mSigner = null;
    return Arrays.concatenate(BigIntegers.asUnsignedByteArray(mHalfSize, rs[1]),
        BigIntegers.asUnsignedByteArray(mHalfSize, rs[0]));
  }
}
