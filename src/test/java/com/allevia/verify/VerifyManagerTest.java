/*
 * Tests VerifyManager against signature files built in memory with BouncyCastle rather than read
 * from fixtures. A one-time setup makes a self-signed root and a signer certificate that the root
 * issues; sign then wraps CONTENT in CMS signed data, attached or detached, and for cades adds a
 * signing-certificate-v2, a signature time-stamp and an OCSP answer. Each test writes its files
 * into a fresh temporary folder, builds a context whose files folder does or does not hold the
 * root under certificates/root.cer, and checks the JSON from getSignInfo, the result of verify, or
 * what unSign and isDetachedMessage do.
 */
package com.allevia.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allevia.TestPki;
import com.facebook.react.bridge.ReactContext;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifyManagerTest {
    /**
     * The signed content; unSign's output is compared with it, and the altered-file test adds one
     * character to it so that the message digest no longer matches.
     */
    private static final byte[] CONTENT = "contract text".getBytes();

    /**
     * The key pairs, certificates and digest provider are static, built once in makePki and shared
     * by every test and every call of sign.
     */
    private static KeyPair rootKeys;
    private static X509Certificate root;
    private static KeyPair signerKeys;
    private static X509Certificate signerCertificate;
    private static DigestCalculatorProvider digests;

    /**
     * JUnit gives each test method its own folder, so the same file names can be used across tests
     * without clashing.
     */
    @TempDir
    Path dir;

    private final VerifyManager manager = new VerifyManager();

    @BeforeAll
    static void makePki() throws Exception {
        rootKeys = TestPki.keyPair2012();
        // Subject and issuer are both CN=Root and the certificate is signed with its own key, so
        // it is self-signed; the last argument is a KeyPurposeId or, as here, null.
        root = TestPki.certificate("CN=Root", rootKeys.getPublic(), "CN=Root", rootKeys.getPrivate(), null);
        signerKeys = TestPki.keyPair2012();
        // Issued by the root with the email-protection purpose; only this certificate, not the
        // root, is embedded in the signatures, so the chain can only be completed from the store.
        signerCertificate = TestPki.certificate("CN=Signer", signerKeys.getPublic(), "CN=Root", rootKeys.getPrivate(),
                KeyPurposeId.id_kp_emailProtection);
        // Provides the digest calculators used by the signer info, by the time-stamp token's
        // certificate hash and by the OCSP certificate ID.
        digests = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
    }

    /**
     * A plain signature, or with cades a signing-certificate-v2, a signature-time-stamp and a GOOD
     * OCSP answer in revocation-values, signed by the root or else by the given responder.
     */
    private static CMSSignedData sign(boolean attached, boolean cades) throws Exception {
        // The root answers its own OCSP queries unless a test passes another responder.
        return sign(attached, cades, rootKeys, root);
    }

    private static CMSSignedData sign(boolean attached, boolean cades, KeyPair responderKeys,
                                      X509Certificate responder) throws Exception {
        // The builder's default signed attributes include a signing time, which the first test
        // expects to be reported.
        JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(digests);
        if (cades) {
            // ESSCertIDv2 built from a bare hash takes SHA-256 as its algorithm, so the hash must
            // be SHA-256 over the whole DER encoding of the signer certificate for the attribute
            // to match it.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signerCertificate.getEncoded());
            builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(
                    new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                            new DERSet(new SigningCertificateV2(new ESSCertIDv2(hash)))))));
        }
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // One signer only, so the later iterator().next() picks that signer.
        generator.addSignerInfoGenerator(builder.build(TestPki.signer(signerKeys.getPrivate()), signerCertificate));
        generator.addCertificates(new JcaCertStore(List.of(signerCertificate)));
        // With attached false the content is left out of the message and must be supplied as a
        // separate file, as the detached tests do.
        CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(CONTENT), attached);
        // A plain signature has no signing-certificate attribute and no unsigned attributes, which
        // is why the detached test expects the PKCS7 type and an empty timestamp list.
        if (!cades) {
            return signedData;
        }
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        ASN1EncodableVector unsigned = new ASN1EncodableVector();
        // A CAdES signature time-stamp covers the hash of the SignerInfo's signature value, not
        // the content, so it can only be made after the signature exists.
        unsigned.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(timeStamp(signer.getSignature()).toCMSSignedData().toASN1Structure())));
        // RevocationValues carries no CRLs and no other values, just the one basic OCSP response.
        unsigned.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues,
                new DERSet(new RevocationValues(null, new BasicOCSPResponse[] {ocspGood(responderKeys, responder)}, null))));
        // Unsigned attributes sit outside the signature, so replacing them leaves the signed
        // attributes and the signature value intact; replaceSigners then rebuilds the message with
        // the same content and certificates.
        signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(unsigned));
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signer));
    }

    private static TimeStampToken timeStamp(byte[] signature) throws Exception {
        // A new TSA key and certificate are made per call, each issued by the root for
        // time-stamping.
        KeyPair tsaKeys = TestPki.keyPair2012();
        X509Certificate tsa = TestPki.certificate("CN=TSA", tsaKeys.getPublic(), "CN=Root", rootKeys.getPrivate(),
                KeyPurposeId.id_kp_timeStamping);
        // The token is signed with a GOST 2012 256-bit key, the SHA-256 calculator hashes the TSA
        // certificate for the token's signing-certificate attribute, and the data OID is given as
        // the TSA policy.
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .setProvider("BC").build("GOST3411-2012-256WITHECGOST3410-2012-256", tsaKeys.getPrivate(), tsa),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), PKCSObjectIdentifiers.data);
        generator.addCertificates(new JcaCertStore(List.of(tsa)));
        byte[] imprint = MessageDigest.getInstance("SHA-256").digest(signature);
        TimeStampRequestGenerator request = new TimeStampRequestGenerator();
        // The generator puts the TSA certificate added above into the token only when the request
        // asks for certificates.
        request.setCertReq(true);
        // The imprint is the 32-byte SHA-256 hash, the serial number is 10 and the generation time
        // is now.
        return generator.generate(request.generate(TSPAlgorithms.SHA256, imprint), BigInteger.TEN, new Date());
    }

    private static BasicOCSPResponse ocspGood(KeyPair responderKeys, X509Certificate responder) throws Exception {
        X509CertificateHolder rootHolder = new JcaX509CertificateHolder(root);
        X509CertificateHolder responderHolder = new JcaX509CertificateHolder(responder);
        // The responder is named CN=Root even when it is the forged certificate, which bears the
        // same name, so only the signing key tells the two apart.
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=Root")));
        // The ID hashes the root's name and key with SHA-1 and carries the signer's serial; the
        // answer is GOOD from now until one hour later (3,600,000 ms), with no extensions.
        builder.addResponse(new CertificateID(digests.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                rootHolder, signerCertificate.getSerialNumber()), CertificateStatus.GOOD, new Date(),
                new Date(System.currentTimeMillis() + 3600_000), null);
        // The built response is re-encoded and parsed back into the ASN.1 BasicOCSPResponse that
        // RevocationValues takes, with the responder certificate included.
        return BasicOCSPResponse.getInstance(builder.build(TestPki.signer(responderKeys.getPrivate()),
                new X509CertificateHolder[] {responderHolder}, new Date()).getEncoded());
    }

    private String write(String name, byte[] bytes) throws Exception {
        return Files.write(dir.resolve(name), bytes).toString();
    }

    /**
     * The app's context, its store holding the root when withRoot.
     */
    private ReactContext context(boolean withRoot) throws Exception {
        // createDirectories accepts an existing folder and Files.write overwrites root.cer, so a
        // test may build the context more than once.
        if (withRoot) {
            Files.write(Files.createDirectories(dir.resolve("files/certificates")).resolve("root.cer"), root.getEncoded());
        }
        // Without the root the files folder is "none", which is never created, so the store holds
        // nothing.
        return new ReactContext(dir.resolve(withRoot ? "files" : "none").toFile());
    }

    @Test
    void getSignInfoReportsTheSigner() throws Exception {
        String file = write("contract.pdf.sig", sign(true, true).getEncoded());

        // The empty second and third arguments suit an attached signature; the array has one entry
        // per signer.
        JSONObject info = manager.getSignInfo(file, "", "", context(true)).getJSONObject(0);

        assertEquals("Signer", info.getJSONObject("certificate").getString("subjectFriendlyName"));
        JSONArray chain = info.getJSONArray("certificateChain");
        // Signer then root: the file holds only the signer certificate, so the root must come from
        // the store.
        assertEquals(2, chain.length());
        assertEquals("Signer", chain.getJSONObject(0).getString("subjectFriendlyName"));
        assertEquals("Root", chain.getJSONObject(1).getString("subjectFriendlyName"));
        JSONObject signStatus = info.getJSONObject("signStatus");
        assertFalse(signStatus.getString("signingTime").isEmpty());
        assertTrue(signStatus.getBoolean("statusCert"));
        assertTrue(signStatus.getBoolean("statusSign"));
        JSONArray timestamps = info.getJSONArray("timestamp");
        assertEquals(1, timestamps.length());
        // The one time-stamp is the signature time-stamp added by sign.
        assertEquals("SIGNATURE", timestamps.getJSONObject(0).getString("type"));
        assertTrue(timestamps.getJSONObject(0).getBoolean("status"));
        JSONObject ocsp = info.getJSONObject("ocsp");
        assertTrue(ocsp.getBoolean("status"));
        assertTrue(ocsp.getBoolean("signatureValid"));
        assertTrue(ocsp.getBoolean("respStatus"));
        // CAdES-T rather than CAdES-BES even though a signing-certificate-v2 is present, because
        // getSignatureType checks the time-stamp first; without certificate values and an ESC
        // time-stamp it never reaches CAdES-X Long Type 1.
        assertEquals("CAdES-T", info.getString("type"));
        assertFalse(info.getBoolean("isDetached"));

        // an answer signed by a look-alike root that the store doesn't hold
        KeyPair forgedKeys = TestPki.keyPair2012();
        // A new self-signed CN=Root with its own key; it signs only the OCSP answer, while the
        // main signature and time-stamp still chain to the real root.
        X509Certificate forged = TestPki.certificate("CN=Root", forgedKeys.getPublic(), "CN=Root",
                forgedKeys.getPrivate(), null);
        String forgedFile = write("forged.pdf.sig", sign(true, true, forgedKeys, forged).getEncoded());
        JSONObject forgedOcsp = manager.getSignInfo(forgedFile, "", "", context(true)).getJSONObject(0)
                .getJSONObject("ocsp");
        // The answer fails because its signature does not verify against the stored root, even
        // though the responder's name matches.
        assertFalse(forgedOcsp.getBoolean("signatureValid"));
        assertFalse(forgedOcsp.getBoolean("respStatus"));
    }

    @Test
    void verifyPassesOnlyWithTheRootInTheStore() throws Exception {
        String file = write("contract.pdf.sig", sign(true, true).getEncoded());

        // The same file fails without the root, and verify reports this as false rather than
        // throwing.
        assertTrue(manager.verify(file, "", "", context(true)));
        assertFalse(manager.verify(file, "", "", context(false)));
    }

    @Test
    void detachedAlteredAndPlainSignaturesAreReported() throws Exception {
        String signature = write("contract.pdf.sig", sign(false, false).getEncoded());
        // For a detached signature the content file comes first and the signature file second.
        JSONObject detached = manager.getSignInfo(write("contract.pdf", CONTENT), signature, "", context(true))
                .getJSONObject(0);
        assertTrue(detached.getBoolean("isDetached"));
        assertTrue(detached.getJSONObject("signStatus").getBoolean("statusSign"));
        assertEquals("PKCS7", detached.getString("type"));
        assertEquals(0, detached.getJSONArray("timestamp").length());
        // A plain signature carries no revocation values, so the ocsp object is empty.
        assertTrue(detached.getJSONObject("ocsp").isEmpty());

        // The same signature checked against content one byte longer: the message digest differs,
        // so statusSign is false.
        JSONObject altered = manager.getSignInfo(write("altered.pdf", "contract text!".getBytes()), signature, "",
                context(true)).getJSONObject(0);
        assertFalse(altered.getJSONObject("signStatus").getBoolean("statusSign"));
    }

    @Test
    void unSignWritesTheContent() throws Exception {
        String file = write("contract.pdf.sig", sign(true, false).getEncoded());
        Path out = Files.createDirectory(dir.resolve("out"));

        manager.unSign(file, out.toString(), "");

        // The output name is the input name without ".sig": contract.pdf.sig gives contract.pdf.
        assertEquals("contract text", Files.readString(out.resolve("contract.pdf")));
    }

    @Test
    void detachedAndPasswordProtectedFiles() throws Exception {
        String detached = write("detached.pdf.sig", sign(false, false).getEncoded());
        Path out = Files.createDirectory(dir.resolve("out"));
        // unSign refuses a detached signature with this exact message and writes nothing to the
        // output folder.
        Exception refused = assertThrows(Exception.class, () -> manager.unSign(detached, out.toString(), ""));
        assertEquals("It is impossible to remove the signature with the detached signature.", refused.getMessage());
        assertEquals(0, out.toFile().list().length);
        assertTrue(manager.isDetachedMessage(detached, ""));

        // The attached signature is wrapped in password-based enveloped data under AES-256-CBC, so
        // isDetachedMessage must unwrap it with the password before it can look inside.
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES256_CBC,
                "secret".toCharArray()).setProvider("BC"));
        byte[] protectedBytes = generator.generate(new CMSProcessableByteArray(sign(true, false).getEncoded()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("BC").build()).getEncoded();
        String protectedFile = write("protected.pdf.sig", protectedBytes);
        // The right password reveals an attached signature, so the answer is false; a wrong
        // password makes the call throw.
        assertFalse(manager.isDetachedMessage(protectedFile, "secret"));
        assertThrows(Exception.class, () -> manager.isDetachedMessage(protectedFile, "wrong"));
    }
}
