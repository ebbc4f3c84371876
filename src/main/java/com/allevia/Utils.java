/*
 * Turns certificates into JSON for the JavaScript side and builds their chains to the roots in the
 * app's certificate store. buildChain does the path work and returns a map, and the two JSON
 * methods read its chainBuilding flag. getChainCerts converts each chain certificate, which runs
 * buildChain again for every one of them.
 */
package com.allevia;

import com.allevia.Pkcs11Caller.Certificate;
import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Certificates as JSON for the JavaScript side, and their chains to the roots in the app's
 * certificate store.
 */
public class Utils {

    /**
     * An empty object for a null certificate.
     */
    public JSONObject convertX509CertificateToJSONObject(X509Certificate certificate, String id, String alias,
                                                         String store, ReactContext reactContext) throws Exception {
        if (certificate == null) {
            return new JSONObject();
        }
        // The wrapper is built with CSP false; the token-side converter supplies the certificate's
        // fields, and store and chainBuilding are added on top.
        Certificate cert = new Certificate(new JcaX509CertificateHolder(certificate), id, alias, false);
        JSONObject json = new JSONObject(com.allevia.Pkcs11Caller.Utils.convertCertificateToWritableMap(cert).toHashMap());
        json.put("store", store);
        json.put("chainBuilding", buildChain(certificate, reactContext).get("chainBuilding"));
        return json;
    }

    /**
     * The chain from the certificate to its root; throws when none can be built.
     */
    public JSONArray getChainCerts(X509Certificate certificate, String alias, String store,
                                   ReactContext reactContext) throws Exception {
        Map<String, Object> result = buildChain(certificate, reactContext);
        // A null certificate gives a map without chainBuilding, so it fails this check and throws
        // just like an unbuildable chain.
        if (!Boolean.TRUE.equals(result.get("chainBuilding"))) {
            throw new Exception("The certificate chain can't be built");
        }
        JSONArray chain = new JSONArray();
        for (Object chainCertificate : (List<?>) result.get("chain")) {
            // Chain entries get an empty id; each conversion builds that entry's own chain, so a
            // chain of three runs buildChain three more times.
            chain.put(convertX509CertificateToJSONObject((X509Certificate) chainCertificate, "", alias, store, reactContext));
        }
        return chain;
    }

    /**
     * "chainBuilding": whether a path to a trusted root of the app's store holds now (revocation is
     * not checked here); "chain": its certificates, leaf to root. The store is the folder
     * certificates under the app's files folder: the self-signed certificates are the roots.
     * A null certificate gets an empty map.
     */
    public static Map<String, Object> buildChain(X509Certificate certificate, ReactContext reactContext) {
        Map<String, Object> result = new HashMap<>();
        if (certificate == null) {
            // No certificate, no "chainBuilding".
            return result;
        }
        List<X509Certificate> chain = new ArrayList<>();
        try {
            Set<TrustAnchor> roots = new HashSet<>();
            List<X509Certificate> intermediates = new ArrayList<>();
            // The builder looks the target up among the cert stores, so the target is added to the
            // candidates along with the stored intermediates.
            intermediates.add(certificate);
            // A missing folder gives null, which is treated as no files; with no roots the
            // parameters constructor throws, and the result is chainBuilding false.
            File[] files = new File(reactContext.getFilesDir(), "certificates").listFiles();
            CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
            for (File file : files == null ? new File[0] : files) {
                try (InputStream in = new FileInputStream(file)) {
                    for (java.security.cert.Certificate stored : factory.generateCertificates(in)) {
                        X509Certificate x509 = (X509Certificate) stored;
                        // A subject equal to the issuer marks a self-signed certificate, which is
                        // taken as a root; every other stored certificate is only a candidate
                        // intermediate.
                        if (x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal())) {
                            roots.add(new TrustAnchor(x509, null));
                        } else {
                            intermediates.add(x509);
                        }
                    }
                }
            }
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(certificate);
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(roots, target);
            // Revocation checking is off, so a revoked certificate still builds a chain here.
            parameters.setRevocationEnabled(false);
            parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediates)));
            PKIXCertPathBuilderResult path =
                    (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", "BC").build(parameters);
            for (java.security.cert.Certificate pathCertificate : path.getCertPath().getCertificates()) {
                chain.add((X509Certificate) pathCertificate);
            }
            // The built path leaves out the trust anchor, so the root is appended: a leaf under an
            // intermediate under a root gives a path of two plus the root, three in all.
            if (!chain.contains(path.getTrustAnchor().getTrustedCert())) {
                chain.add(path.getTrustAnchor().getTrustedCert());
            }
            result.put("chainBuilding", true);
        } catch (Exception e) {
            // Any failure, including an unreadable stored file, yields false and an empty chain
            // rather than an exception.
            chain.clear();
            result.put("chainBuilding", false);
        }
        result.put("chain", chain);
        return result;
    }
}
