/*
 * Tests the token-backed content signer against BouncyCastle's own CMS verifier. A GOST 2012 key
 * pair made at run time signs through the session, and the result must verify with BouncyCastle
 * against a self-signed certificate; signing without signInit must fail.
 */
package com.allevia.Pkcs11Caller.bcprovider;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevia.Pkcs11Caller.signature.Signature;
import com.allevia.TestPki;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;

class GostContentSignerTest {

  @Test
  void signsCmsThatVerifies() throws Exception {
    KeyPair keyPair = TestPki.keyPair2012();
    // Subject and issuer are the same name and the same key signs, so the certificate is
    // self-signed.
    X509Certificate certificate = TestPki.certificate("CN=Signer", keyPair.getPublic(), "CN=Signer",
        keyPair.getPrivate(), KeyPurposeId.id_kp_emailProtection);
    GostContentSigner signer = new GostContentSigner(Signature.Type.GOSTR3410_2012_256, new Pkcs11Session());
    signer.signInit(new Pkcs11PrivateKeyObject(keyPair.getPrivate()));

    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    // The signer's own digest provider and the content-digest OID for GOSTR3411_2012_256 keep the
    // hash type aligned with the 2012 256-bit signature type.
    generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(signer.getDigestProvider())
        .setContentDigest(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.7.1.1.2.2")))
        .build(signer, new JcaX509CertificateHolder(certificate)));
    // Passing true encapsulates the content, so the verifier below needs no separate data.
    CMSSignedData signedData = generator.generate(new CMSProcessableByteArray("contract".getBytes()), true);

    SignerInformation signerInfo = signedData.getSignerInfos().getSigners().iterator().next();
    assertTrue(signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificate)));
  }

  @Test
  void getSignatureWithoutSignInitFails() {
    GostContentSigner signer = new GostContentSigner(Signature.Type.GOSTR3410_2012_256, new Pkcs11Session());
    // Asking for a signature before signInit is expected to throw an unchecked exception.
    assertThrows(RuntimeException.class, signer::getSignature);
  }
}
