/*
 * Generates GOST key pairs and certificates at run time for the tests, all through BouncyCastle,
 * which the static block registers. Certificates come from certificate and are signed by signer
 * with the issuer's private key. Each gets the next serial number from a counter shared by the
 * whole test run.
 */
package com.allevia;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * GOST keys and certificates made at run time for the tests.
 */
public final class TestPki {
    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Starts at 1 and grows by one per certificate, so serials differ within a run.
     */
    private static long serial = 1;

    public static KeyPair keyPair2012() throws Exception {
        return keyPair("ECGOST3410-2012", "Tc26-Gost-3410-12-256-paramSetA");
    }

    public static KeyPair keyPair2001() throws Exception {
        return keyPair("ECGOST3410", "GostR3410-2001-CryptoPro-A");
    }

    private static KeyPair keyPair(String algorithm, String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "BC");
        generator.initialize(new ECNamedCurveGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    public static ContentSigner signer(PrivateKey key) throws Exception {
        // A key named ECGOST3410 gets the 2001 signature algorithm; any other name, such as the
        // 2012 pairs', gets the 2012 256-bit one.
        String algorithm = key.getAlgorithm().equals("ECGOST3410")
                ? "GOST3411WITHECGOST3410" : "GOST3411-2012-256WITHECGOST3410-2012-256";
        return new JcaContentSignerBuilder(algorithm).setProvider("BC").build(key);
    }

    /**
     * purpose: null for a CA certificate, else the end entity's extended key usage (critical).
     */
    public static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
                                              KeyPurposeId purpose) throws Exception {
        long now = System.currentTimeMillis();
        // Valid from one hour before now (3,600,000 ms) to one day after (86,400,000 ms), so a
        // certificate is already valid the moment it is made.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(serial++), new Date(now - 3600_000), new Date(now + 86400_000),
                new X500Name(subject), key);
        // Critical basic constraints mark the certificate as a CA exactly when purpose is null.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(purpose == null));
        if (purpose != null) {
            // End entities also get a critical extended key usage with that single purpose.
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        }
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(signer(issuerKey)));
    }
}
