/*
 * Converts token and certificate data into React Native bridge maps for the JavaScript side.
 * getTokenInfo and getLocalTokenInfo fill the same set of keys: the first reads them from a
 * hardware Token, the second uses fixed values with type LOCAL. Both hand each certificate to
 * convertCertificateToWritableMap, which adds key, signature and digest algorithm identifiers next
 * to the certificate's names, dates and serial number. No state is kept between calls.
 */
package com.allevia.Pkcs11Caller;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Set;

public class Utils {

  /**
   * Reads every field through the token's getters and builds a fresh map on each call.
   */
  public static WritableMap getTokenInfo(Token token) {
    WritableMap map = Arguments.createMap();
    map.putString("id", token.getId());
    // NFC is tested before Bluetooth, and a token that reports neither is labelled USB.
    map.putString("type", token.isNfc() ? "NFC" : (token.isBluetooth() ? "BLUETOOTH" : "USB"));
    map.putString("readerName", "");
    map.putString("store", token.getStore());
    map.putString("label", token.getLabel());
    map.putString("model", token.getModel());
    map.putString("serialNumber", token.getSerialNumber());
    map.putString("hardwareVersion", token.getHardwareVersion());
    map.putBoolean("userPinLocked", token.getUserPinLocked());
    map.putBoolean("userPinFinalTry", token.getUserPinFinalTry());
    map.putBoolean("pinLocked", token.getPinLocked());
    map.putBoolean("pinFinalTry", token.getPinFinalTry());
    // Memory sizes are sent as doubles because bridge numbers arrive on the JavaScript side as
    // plain numbers.
    map.putDouble("totalMemory", token.getTotalMemory());
    map.putDouble("freeMemory", token.getFreeMemory());

    // Certificates are listed by alias, and each alias is resolved back through getCertificate, so
    // the array follows the iteration order of the returned set.
    Set<String> aliases = token.enumerateCertificates();
    WritableArray array = new WritableNativeArray();
    for (String alias : aliases) {
      array.pushMap(convertCertificateToWritableMap(token.getCertificate(alias)));
    }
    map.putArray("certificates", array);

    return map;
  }

  /**
   * Fills the same keys as getTokenInfo with fixed values so the JavaScript side can treat local
   * stores and hardware tokens alike; an empty list yields an empty certificates array.
   */
  public static WritableMap getLocalTokenInfo(String id, String store, ArrayList<Certificate> certificates) {
    WritableMap map = Arguments.createMap();
    map.putString("id", id);
    map.putString("type", "LOCAL");
    map.putString("readerName", "");
    map.putString("store", store);
    map.putString("label", "local");
    map.putString("model", "");
    map.putString("serialNumber", "1");
    map.putString("hardwareVersion", "1.0.0.0");
    map.putBoolean("userPinLocked", false);
    map.putBoolean("userPinFinalTry", false);
    map.putBoolean("pinLocked", false);
    map.putBoolean("pinFinalTry", false);
    map.putInt("totalMemory", 0);
    map.putInt("freeMemory", 0);

    WritableArray array = new WritableNativeArray();
    for (Certificate certificate : certificates) {
      array.pushMap(convertCertificateToWritableMap(certificate));
    }
    map.putArray("certificates", array);
    return map;
  }

  public static WritableMap convertCertificateToWritableMap(Certificate certificate) {
    final WritableMap writableMap = new WritableNativeMap();

    String publicKeyAlgorithm = certificate.getCertificateHolder().getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();

    // Only the three public key OIDs below have a matching digest OID; any other key algorithm
    // leaves digestAlgorithm as an empty string.
    String digestAlgorithm = "";

    switch (publicKeyAlgorithm) {
      case "1.2.643.2.2.19":
        digestAlgorithm = "1.2.643.2.2.9";
        break;
      case "1.2.643.7.1.1.1.1":
        digestAlgorithm = "1.2.643.7.1.1.2.2";
        break;
      case "1.2.643.7.1.1.1.2":
        digestAlgorithm = "1.2.643.7.1.1.2.3";
        break;
    }

    writableMap.putString("id", certificate.id());
    writableMap.putString("fingerprint", certificate.fingerprint());
    writableMap.putString("publicKeyAlgorithm", publicKeyAlgorithm);
    // Taken from the certificate's own signature algorithm, which can differ from the key
    // algorithm read above.
    writableMap.putString("algorithm", certificate.getCertificateHolder().getSignatureAlgorithm().getAlgorithm().getId());
    writableMap.putString("digestAlgorithm", digestAlgorithm);
    writableMap.putDouble("notAfter", certificate.getNotAfter());
    writableMap.putDouble("notBefore", certificate.getNotBefore());
    writableMap.putString("subject", certificate.getSubject());
    writableMap.putString("subjectFriendlyName", certificate.getSubjectFriendlyName());
    writableMap.putString("organizationName", certificate.getSubjectOrganizationName());
    writableMap.putString("issuer", certificate.getIssuer());
    writableMap.putString("issuerFriendlyName", certificate.getIssuerFriendlyName());
    writableMap.putString("serialNumber", certificate.getSerialNumber());
    writableMap.putString("alias", certificate.alias());
    writableMap.putBoolean("isCSP", certificate.isCSP());
    writableMap.putBoolean("isFKC", false);
    return writableMap;
  }

}
