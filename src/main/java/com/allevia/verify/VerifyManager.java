/*
 * Verifies CMS/CAdES signatures and reports on them as JSON. VerifyStreamHelper.verify opens the
 * signed data from the file path, sign value and password, then hands a response to a callback;
 * that response carries the signers, the detached flag and an overall verify status. getSignInfo
 * turns each signer into a JSON record with certificate, chain, status, timestamps and OCSP data,
 * while verify reduces the same response to one boolean. unSign and isDetachedMessage use the
 * inherited withCmsParser instead. The attribute helpers catch their own errors, so one unreadable
 * attribute does not abort a report.
 */
package com.allevia.verify;

import com.allevia.Utils;
import com.allevia.cms.CmsManager;
import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.CryptoPro.CAdES.CAdESSigner;

public class VerifyManager extends CmsManager {
    private final Utils utils = new Utils();

    public JSONArray getSignInfo(String filePath, String sign, String password, ReactContext reactContext) throws Exception {
        return VerifyStreamHelper.verify(filePath, sign, password, response -> {
            JSONArray jsonArray = new JSONArray();
            for (CAdESSigner signer : response.signers) {
                JSONObject jsonObject = new JSONObject();
                SignerInformation signInfo = signer.getSignerInfo();
                X509Certificate cert = signer.getSignerCertificate();

                // When the signer certificate is absent, the first embedded signature certificate
                // is used; if there are none, cert stays null and is still passed to the
                // converters below.
                if (cert == null) {
                    Set certs = signer.getSignatureCertificates();
                    if (!certs.isEmpty()) {
                        cert = (X509Certificate) certs.iterator().next();
                    }
                }

                JSONObject jsonCert = utils.convertX509CertificateToJSONObject(cert, "", "", "", reactContext);
                jsonObject.put("certificate", jsonCert);

                JSONArray chainCerts = new JSONArray();

                // A chain that cannot be built leaves an empty array, so the record is still
                // produced.
                try {
                    chainCerts = utils.getChainCerts(cert, "", "", reactContext);
                } catch (Exception e) {
                    // ignore
                }

                jsonObject.put("certificateChain", chainCerts);

                JSONObject signStatus = new JSONObject();
                signStatus.put("signingTime", getSigningTimeISO(signInfo));
                // statusCert mirrors the "chainBuilding" value of the converted certificate and
                // falls back to false when that key is missing.
                signStatus.put("statusCert",
                        jsonCert.has("chainBuilding") ? jsonCert.get("chainBuilding") : false);

                boolean statusSign;
                try {
                    // The signature is checked only against certificates and CRLs embedded in it;
                    // any exception is recorded as statusSign false rather than aborting the
                    // remaining signers.
                    signer.verify(signer.getSignatureCertificates(), signer.getSignatureCRLs());
                    statusSign = true;
                } catch (Exception e) {
                    statusSign = false;
                }
                signStatus.put("statusSign", statusSign);

                jsonObject.put("signStatus", signStatus);
                jsonObject.put("timestamp", getTimestampInfo(signInfo, reactContext));

                JSONObject ocspInfo = OcspResponseProcessor.getOcspInfoFromSigner(signInfo, reactContext);
                jsonObject.put("ocsp", ocspInfo);
                // Taken separately for each signer, so records in one array can carry slightly
                // different times.
                jsonObject.put("verifyTime", new Date().getTime());

                // Each record also echoes the response-wide detached flag, so every signer in one
                // array carries the same value.
                jsonObject.put("type", CAdESAnalyzer.detectCadesType(signer.getSignatureType()));
                jsonObject.put("isDetached", response.isDetached);

                jsonArray.put(jsonObject);
            }
            return jsonArray;
        });
    }

    public boolean verify(String filePath, String sign, String password, ReactContext reactContext) throws Exception {
        return VerifyStreamHelper.verify(filePath, sign, password, response -> {
            // A failed overall status rejects at once, before any chain is built.
            if (!response.verifyStatus) {
                return false;
            }

            for (CAdESSigner signer : response.signers) {
                X509Certificate cert = signer.getSignerCertificate();
                if (cert == null) {
                    Set certs = signer.getSignatureCertificates();
                    if (!certs.isEmpty()) {
                        cert = (X509Certificate) certs.iterator().next();
                    }
                }

                // Each signer must yield a "chainBuilding" value of true; null or false returns
                // false at the first failing signer. With no signers and a passing overall status,
                // the result is true.
                Boolean chainBuilding = (Boolean) Utils.buildChain(cert, reactContext).get("chainBuilding");
                if (chainBuilding == null || chainBuilding.equals(false)) {
                    return false;
                }
            }

            return true;
        });
    }

    public void unSign(String filePath, String toDir, String password) throws Exception {
        withCmsParser(new File(filePath), password, parser -> {
            // Detached signatures carry no embedded content to extract, so this is rejected before
            // getSignedContent is read.
            if (isDetachedSignature(parser)) {
                throw new Exception("It is impossible to remove the signature with the detached signature.");
            }
            CMSTypedStream signedContent = parser.getSignedContent();
            saveContentToFile(signedContent, toDir);
            // The parser callback must return a value, and nothing is needed here.
            return null;
        });
    }

    public boolean isDetachedMessage(String filename, String password) throws Exception {
        // The same detached check that guards unSign, exposed on its own.
        return withCmsParser(new File(filename), password, this::isDetachedSignature);
    }

    /**
     * Despite the name, the result is the signing time as epoch milliseconds in decimal, for
     * example "1500" for 1.5 seconds after the epoch. An empty string means no signed attributes,
     * no signing-time attribute, no value, or a parse failure.
     */
    private String getSigningTimeISO(SignerInformation signerInfo) {
        String signingTime = "";
        try {
            AttributeTable signedAttrs = signerInfo.getSignedAttributes();
            if (signedAttrs == null) {
                return signingTime;
            }
            Attribute signingTimeAttr = signedAttrs.get(CMSAttributes.signingTime);
            if (signingTimeAttr == null) {
                return signingTime;
            }
            ASN1Set attrValues = signingTimeAttr.getAttrValues();
            if (attrValues == null || attrValues.size() == 0) {
                return signingTime;
            }
            // Only the first attribute value is read, even if the set holds several.
            Time timeObj = Time.getInstance(attrValues.getObjectAt(0));
            Date timeValue = timeObj.getDate();
            signingTime = String.valueOf(timeValue.getTime());
        } catch (Exception ignore) {

        }
        return signingTime;
    }

    /**
     * Collects timestamp details in a fixed order: the content timestamp from the signed
     * attributes, then the signature, ESC and archive timestamps from the unsigned attributes.
     * Each one is added only when its attribute exists and the processor returns non-null.
     */
    private JSONArray getTimestampInfo(SignerInformation signInfo, ReactContext reactContext) {
        JSONArray timestampArray = new JSONArray();
        try {
            AttributeTable unsignedAttrs = signInfo.getUnsignedAttributes();
            AttributeTable signedAttrs = signInfo.getSignedAttributes();

            if (signedAttrs != null) {
                String contentTimestampOid = CmsTimestampProcessor.getContentTimestampOid();
                Attribute contentTimestampAttr = signedAttrs.get(new ASN1ObjectIdentifier(contentTimestampOid));
                if (contentTimestampAttr != null) {
                    JSONObject contentTimestamp = CmsTimestampProcessor.getTimestampCmsInfo(contentTimestampAttr, contentTimestampOid, reactContext);
                    if (contentTimestamp != null) {
                        timestampArray.put(contentTimestamp);
                    }
                }
            }

            // The three unsigned timestamps are looked up independently, so a missing signature
            // timestamp does not prevent an ESC or archive timestamp from being reported.
            if (unsignedAttrs != null) {
                String signatureTimestampOid = CmsTimestampProcessor.getSignatureTimestampOid();
                Attribute signatureTimestampAttr = unsignedAttrs.get(new ASN1ObjectIdentifier(signatureTimestampOid));
                if (signatureTimestampAttr != null) {
                    JSONObject signatureTimestamp = CmsTimestampProcessor.getTimestampCmsInfo(signatureTimestampAttr, signatureTimestampOid, reactContext);
                    if (signatureTimestamp != null) {
                        timestampArray.put(signatureTimestamp);
                    }
                }

                String escTimestampOid = CmsTimestampProcessor.getEscTimestampOid();
                Attribute escTimestampAttr = unsignedAttrs.get(new ASN1ObjectIdentifier(escTimestampOid));
                if (escTimestampAttr != null) {
                    JSONObject escTimestamp = CmsTimestampProcessor.getTimestampCmsInfo(escTimestampAttr, escTimestampOid, reactContext);
                    if (escTimestamp != null) {
                        timestampArray.put(escTimestamp);
                    }
                }

                String archiveTimestampOid = CmsTimestampProcessor.getArchiveTimestampOid();
                Attribute archiveTimestampAttr = unsignedAttrs.get(new ASN1ObjectIdentifier(archiveTimestampOid));
                if (archiveTimestampAttr != null) {
                    JSONObject archiveTimestamp = CmsTimestampProcessor.getTimestampCmsInfo(archiveTimestampAttr, archiveTimestampOid, reactContext);
                    if (archiveTimestamp != null) {
                        timestampArray.put(archiveTimestamp);
                    }
                }
            }
        } catch (Exception e) {
            // On an exception, the stack trace is logged and the entries collected so far are
            // still returned.
            String errorLog = Common.convertStackTraceToString(e);
            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), errorLog);
        }

        return timestampArray;
    }
}
