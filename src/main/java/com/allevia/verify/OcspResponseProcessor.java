/*
 * Reads the OCSP response embedded in a CMS signer's revocation-values unsigned attribute and
 * reports it as JSON for the React Native side. Only the first response and its first single
 * response are examined, with three checks: the certificate status, how fresh the response is
 * against the current time, and the response signature. The signature is checked with the first
 * embedded certificate, which must also build a chain through Utils. respStatus is true only when
 * all three checks pass. Any exception is logged and the object built so far is returned, which is
 * empty when the attribute is absent.
 */
package com.allevia.verify;

import com.allevia.Utils;
import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.facebook.react.bridge.ReactContext;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public final class OcspResponseProcessor {

  /**
   * OID of the unsigned attribute that carries revocation values.
   */
  public static final String OID_REVOCATION_VALUES = "1.2.840.113549.1.9.16.2.24";

  private static final Utils utils = new Utils();

  private OcspResponseProcessor() {
  }

  public static JSONObject getOcspInfoFromSigner(SignerInformation signer,
                                                 ReactContext reactContext) {

    JSONObject ocspStatusInfo = new JSONObject();
    try {
      AttributeTable unsignedAttributes = signer.getUnsignedAttributes();
      if (unsignedAttributes != null) {
        // Only the first value of this attribute is decoded as RevocationValues.
        Attribute revValues = unsignedAttributes.get(new ASN1ObjectIdentifier(OID_REVOCATION_VALUES));

        if (revValues != null) {
          RevocationValues rv = RevocationValues.getInstance(
              revValues.getAttrValues().getObjectAt(0));

          BasicOCSPResponse[] ocspValsAsn1 = rv.getOcspVals();

          if (ocspValsAsn1 != null && ocspValsAsn1.length != 0) {

            BasicOCSPResp ocspResp = new BasicOCSPResp(ocspValsAsn1[0]);

            SingleResp[] singleResps = ocspResp.getResponses();

            if (singleResps != null && singleResps.length != 0) {

              SingleResp certStatus = singleResps[0];

              // check certificate status
              boolean statusGood = (certStatus.getCertStatus()
                  == CertificateStatus.GOOD);

              ocspStatusInfo.put("status", statusGood);


              // Freshness stays false when thisUpdate is missing, and time and verifyTime are then
              // left out of the result.
              boolean thisUpdateDateLessThanVerifyDate = false;

              Date thisUpdate = certStatus.getThisUpdate();
              if (thisUpdate != null) {

                ocspStatusInfo.put("time", thisUpdate.getTime());

                Date verifyDate = new Date();
                ocspStatusInfo.put("verifyTime", verifyDate.getTime());

                Date nextUpdate = certStatus.getNextUpdate();
                if (nextUpdate == null) {
                  // Without nextUpdate, a response counts as fresh for five minutes after
                  // thisUpdate. Integer division truncates, so an age of 5 minutes 59 seconds
                  // gives 5 and passes, while 6 minutes gives 6 and fails. A thisUpdate in the
                  // future gives a negative age and also passes.
                  thisUpdateDateLessThanVerifyDate =
                      ((verifyDate.getTime() - thisUpdate.getTime()) / (60 * 1000) <= 5);
                } else {
                  // With nextUpdate, the response counts as fresh up to and including that
                  // instant.
                  thisUpdateDateLessThanVerifyDate =
                      verifyDate.before(nextUpdate) || verifyDate.equals(nextUpdate);
                }

              }

              // check certificate signature
              boolean verifySuccess = false;

              try {
                // With no embedded certificates there is no key to check against, so verifySuccess
                // stays false.
                if (ocspResp.getCerts() != null && ocspResp.getCerts().length > 0) {

                  X509Certificate certificate = new JcaX509CertificateConverter()
                      .setProvider("BC")
                      .getCertificate(ocspResp.getCerts()[0]);

                  PublicKey publicKey = certificate.getPublicKey();

                  // The response is checked with the first certificate's public key, and && skips
                  // the chain check when that signature check fails.
                  verifySuccess = ocspResp.isSignatureValid(
                      new JcaContentVerifierProviderBuilder()
                          .setProvider("BC")
                          .build(publicKey))
                      // the responder's certificate must chain to a trusted root of the app's store
                      && Boolean.TRUE.equals(Utils.buildChain(certificate, reactContext).get("chainBuilding"));

                }
              } catch (Exception e) {
                // signature is treated as invalid
                verifySuccess = false;
              }

              ocspStatusInfo.put("signatureValid", verifySuccess);

              ocspStatusInfo.put("respStatus", statusGood &&
                  thisUpdateDateLessThanVerifyDate &&
                  verifySuccess);

              // The certificate stays null when the response has no certificates, while the chain
              // defaults to an empty array.
              JSONObject ocspCertificate = null;
              JSONArray ocspCertChain = new JSONArray();

              try {
                JcaX509CertificateConverter x509CertificateConverter = new JcaX509CertificateConverter()
                    .setProvider("BC");

                for (X509CertificateHolder x509Holder : ocspResp.getCerts() ) {

                  X509Certificate certificate = x509CertificateConverter
                      .getCertificate(x509Holder);

                  ocspCertificate = utils.convertX509CertificateToJSONObject(certificate,
                      "", "", "", reactContext);
                  ocspCertChain = utils.getChainCerts(certificate,
                      "", "", reactContext);
                  // the first certificate is the responder's, checked above
                  break;
                }

              } catch (Exception e) {
                // Conversion failures are logged and do not change the status fields already
                // written.
                AppLogManager.getInstance().write(LogLevel.ERROR,
                    e.getMessage(), Common.convertStackTraceToString(e));

              }

              ocspStatusInfo.put("certificate", ocspCertificate);
              ocspStatusInfo.put("certificates", ocspCertChain);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any earlier failure, including a malformed attribute value, is logged, and the object is
      // returned as filled so far.
      AppLogManager.getInstance().write(LogLevel.ERROR,
          e.getMessage(), Common.convertStackTraceToString(e));
    }
    return ocspStatusInfo;
  }
}
