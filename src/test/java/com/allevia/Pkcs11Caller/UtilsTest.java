/*
 * Tests the token-to-map conversion: a token's fields, its type from the connection flags, and its
 * certificates, listed in the order added with their algorithm OIDs, names, serial and expiry.
 * Numbers come back as doubles in the map, so memory and notAfter are compared as doubles. Local
 * stores are checked to report type LOCAL and their store name.
 */
package com.allevia.Pkcs11Caller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.allevia.TestPki;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.junit.jupiter.api.Test;

class UtilsTest {

  /**
   * Issued under the name CN=Root CA but signed with the pair's own key; the tests read fields
   * only, so no chain is needed. The id is the alias plus -id.
   */
  private static Certificate certificate(KeyPair keyPair, String subject, String alias) throws Exception {
    return new Certificate(new JcaX509CertificateHolder(TestPki.certificate(subject, keyPair.getPublic(),
        "CN=Root CA", keyPair.getPrivate(), KeyPurposeId.id_kp_emailProtection)), alias + "-id", alias, false);
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> certificates(Map<String, Object> tokenInfo) {
    return (List<Map<String, Object>>) tokenInfo.get("certificates");
  }

  @Test
  void getTokenInfoListsTheTokenAndItsCertificates() throws Exception {
    Token token = new Token("7", "PKCS11", "My token", "Rutoken ECP", "0A1B", "20.1.0.0", false, false, 65536, 1024);
    token.setPinState(false, true, false, false);
    Certificate certificate2012 = certificate(TestPki.keyPair2012(), "CN=Ivan Petrov,O=Allevia", "key2012");
    token.addCertificate(certificate2012);
    token.addCertificate(certificate(TestPki.keyPair2001(), "CN=Old Key", "key2001"));

    Map<String, Object> info = Utils.getTokenInfo(token).toHashMap();

    assertEquals("7", info.get("id"));
    // Neither NFC nor Bluetooth is set, so the type is expected to be USB.
    assertEquals("USB", info.get("type"));
    assertEquals("0A1B", info.get("serialNumber"));
    assertEquals(true, info.get("userPinFinalTry"));
    assertEquals(65536.0, info.get("totalMemory"));

    Map<String, Object> first = certificates(info).get(0);
    assertEquals("key2012", first.get("alias"));
    assertEquals("1.2.643.7.1.1.1.1", first.get("publicKeyAlgorithm"));
    // The 2012 key's digest OID matches Digest.Type.GOSTR3411_2012_256, and the 2001 key below
    // matches GOSTR3411_94.
    assertEquals("1.2.643.7.1.1.2.2", first.get("digestAlgorithm"));
    assertEquals("Ivan Petrov", first.get("subjectFriendlyName"));
    assertEquals("Allevia", first.get("organizationName"));
    // The serial is expected in the same upper-case hexadecimal form that
    // Certificate.getSerialNumber produces.
    assertEquals(certificate2012.getCertificateHolder().getSerialNumber().toString(16).toUpperCase(),
        first.get("serialNumber"));
    assertEquals((double) certificate2012.getCertificateHolder().getNotAfter().getTime(), first.get("notAfter"));

    // Added second, so listed second.
    Map<String, Object> second = certificates(info).get(1);
    assertEquals("key2001", second.get("alias"));
    assertEquals("1.2.643.2.2.19", second.get("publicKeyAlgorithm"));
    assertEquals("1.2.643.2.2.9", second.get("digestAlgorithm"));
  }

  @Test
  void typeFollowsTheConnectionAndLocalTokensAreLocal() throws Exception {
    // The NFC flag alone gives NFC, and the Bluetooth flag alone gives BLUETOOTH.
    assertEquals("NFC", Utils.getTokenInfo(new Token("1", "", "", "", "", "", true, false, 0, 0)).toHashMap().get("type"));
    assertEquals("BLUETOOTH",
        Utils.getTokenInfo(new Token("2", "", "", "", "", "", false, true, 0, 0)).toHashMap().get("type"));

    ArrayList<Certificate> local = new ArrayList<>();
    local.add(certificate(TestPki.keyPair2012(), "CN=Local", "local1"));
    Map<String, Object> info = Utils.getLocalTokenInfo("local-id", "LOCAL_STORE", local).toHashMap();
    assertEquals("LOCAL", info.get("type"));
    assertEquals("LOCAL_STORE", info.get("store"));
    assertEquals("local1", certificates(info).get(0).get("alias"));
  }
}
