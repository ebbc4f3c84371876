/*
 * Turns a timestamp attribute taken from a CMS signer into a JSON description for the React Native
 * side and checks the timestamp token's signature. getTimestampCmsInfo labels the attribute by its
 * OID, extracts the TimeStampToken, and records its generation time, serial number, accuracy and
 * policy. It then looks for the TSA certificate among the certificates carried in the token and
 * validates the token against that certificate, and the shared Utils instance converts the
 * certificate and its chain. Errors are logged rather than thrown, so callers get whatever fields
 * were filled before a failure.
 */
package com.allevia.verify;

import com.allevia.Utils;
import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.facebook.react.bridge.ReactContext;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Обработчик меток времени для CMS подписей.<br>
 * Метки в Unsigned attributes: <br>
 * <code>1.2.840.113549.1.9.16.2.14</code> - signature-time-stamp <br>
 * <code>1.2.840.113549.1.9.16.2.25</code> - Отметка времени ESC (escTimeStamp) <br>
 * <code>0.4.0.1733.2.4</code> - Архивная метка времени (archiveTimeStamp) <br>
 * <code>1.2.840.113549.1.9.16.2.20</code> - Отметка времени на данные (сontent-time-stamp)
 */
public class CmsTimestampProcessor {

    /**
     * OIDs of the unsigned attributes this processor recognises; getTimestampType maps each one to
     * a TimestampType.
     */
    private static final String OID_TIMESTAMP_CONTENT = "1.2.840.113549.1.9.16.2.20";
    private static final String OID_TIMESTAMP_SIGNATURE = "1.2.840.113549.1.9.16.2.14";
    private static final String OID_TIMESTAMP_ESC = "1.2.840.113549.1.9.16.2.25";
    private static final String OID_ARCHIVE_TIMESTAMP = "0.4.0.1733.2.4";

    private static final Utils utils = new Utils();

    /**
     * Returns null only for a null attribute, and otherwise a JSON object holding at least the
     * type. The oid must be non-null, since getTimestampType switches on it as a string.
     */
    public static JSONObject getTimestampCmsInfo(
        Attribute timestampAttr, String oid, ReactContext reactContext) {
        if (null == timestampAttr) {
            return null;
        }

        X509Certificate tsaCert = null;
        JSONObject timestampInfo = new JSONObject();
        try {
            // The type is written before extraction, so an attribute without a readable token
            // still yields an object holding only this key.
            timestampInfo.put("type", getTimestampType(oid).toString());

            TimeStampToken tst = CmsTimestampHelper.extractTimeStampToken(timestampAttr);

            if (null != tst) {
                TimeStampTokenInfo tstInfo = tst.getTimeStampInfo();

                // текущее время
                timestampInfo.put("time", new Date().getTime());

                // verifyTime is the token's generation time in epoch milliseconds, or 0 when it is
                // missing. The UTC calendar does not change the value, because epoch milliseconds
                // do not depend on a time zone.
                Date timestampDate = tstInfo.getGenTime();
                if (timestampDate == null) {
                    // если по какой-либо причине timestamp date не получилось извлечь
                    timestampInfo.put("verifyTime", 0);
                } else {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.setTime(timestampDate);
                    timestampInfo.put("verifyTime", calendar.getTimeInMillis());
                }

                if (tstInfo.getSerialNumber() == null) {
                    timestampInfo.put("serialNumber", "");
                } else {
                    // toByteArray uses two's complement, so a positive serial with its top bit set
                    // gains a leading zero byte, which is dropped before hex encoding; for example
                    // 255 gives bytes 00 FF, which are trimmed to FF and encoded as FF.
                    byte[] rawBig = tstInfo.getSerialNumber().toByteArray();
                    if ((rawBig[0] == 0) && (rawBig.length > 1)) {
                        rawBig = Arrays.copyOfRange(rawBig, 1, rawBig.length);
                    }

                    // Javascript may rounding Big integer value when try receive it as integer
                    // so encode hex string instead
                    String serialNumberHex = new BigInteger(1, rawBig).toString(16).toUpperCase();
                    timestampInfo.put("serialNumber", serialNumberHex);
                }

                // A missing accuracy or policy becomes an empty string, so both keys are present
                // whenever a token was found.
                timestampInfo.put("accuracy", tstInfo.getAccuracy() == null ? "" :
                    formatAccuracy(tstInfo.getAccuracy()));
                timestampInfo.put("policyID", tstInfo.getPolicy() == null ? "" :
                    tstInfo.getPolicy().getId());

                // проверка
                boolean status = false;
                // status stays false unless a TSA certificate is found and the token validates
                // against it; the certificate and the chain default to empty JSON.
                JSONArray tsaCertChain = new JSONArray();
                JSONObject tsaCertificate = new JSONObject();

                // TsaCert & cert chain
                try {
                    // Only the first signer of the timestamp token is used to identify the TSA.
                    CMSSignedData tstSignedData = tst.toCMSSignedData();
                    Collection<SignerInformation> tstSigners =
                        tstSignedData.getSignerInfos().getSigners();
                    if (!tstSigners.isEmpty()) {
                        SignerInformation tsaSignerInfo = tstSigners.iterator().next();

                        // Candidates from the signer's unsigned attributes come before those in
                        // the token's certificate set, so when both hold a match the
                        // unsigned-attribute copy is chosen.
                        List<X509Certificate> unsignedAttrCerts =
                            CmsTimestampHelper.getCertValuesFromUnsignedAttributes(
                                tsaSignerInfo.getUnsignedAttributes());

                        unsignedAttrCerts.addAll(
                            CmsTimestampHelper.getCertsFromCMSSignedData(tstSignedData));

                        // A candidate matches only when both the serial number and the issuer name
                        // equal those in the signer identifier. A signer identified by subject key
                        // identifier alone matches nothing and leaves tsaCert null.
                        for (X509Certificate cert : unsignedAttrCerts) {
                            SignerId sid = tsaSignerInfo.getSID();
                            // Проверить всех кандидатов из unsigned attributes и CMSSignedData
                            if (null != sid.getSerialNumber()) {
                                if (null != sid.getIssuer()) {
                                    // The issuer is rebuilt from the certificate's encoded
                                    // principal so it can be compared as an X500Name with the
                                    // identifier's issuer.
                                    X500Name certIssuer =
                                        X500Name
                                            .getInstance(cert.getIssuerX500Principal().getEncoded());
                                    if ((sid.getSerialNumber().equals(cert.getSerialNumber())) &&
                                        certIssuer.equals(sid.getIssuer())) {
                                        tsaCert = cert;

                                        break;
                                    }
                                }
                            }
                        }

                        if (tsaCert != null) {
                            try {
                                // validate throws on a failed check, so status becomes true only
                                // if it returns; the Bouncy Castle provider named BC must be
                                // registered.
                                tst.validate(
                                    new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsaCert));
                                status = true;
                            } catch (Exception e) {
                                // A validation failure is logged and status stays false, but the
                                // matched certificate is still reported below.
                                AppLogManager.getInstance().write(
                                    LogLevel.ERROR, "TSA certificate not found in token",
                                    Common.convertStackTraceToString(e));
                            }

                        }

                    }
                } catch (Exception e) {
                    // Failures while reading the token's signed data or its certificates are
                    // logged, and processing goes on with whatever was found.
                    AppLogManager.getInstance().write(
                        LogLevel.ERROR, "Failed to extract TSA certificate: " + e.getMessage(),
                        Common.convertStackTraceToString(e));
                }

                // TSA cert & TSA chain
                if (tsaCert != null) {
                    // Conversion runs whenever a matching certificate was found, even if
                    // validation failed.
                    try {
                        tsaCertificate = utils.convertX509CertificateToJSONObject(tsaCert, "", "", "",
                            reactContext);
                        tsaCertChain = utils.getChainCerts(tsaCert, "", "", reactContext);
                    } catch (Exception e) {
                        AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(),
                            Common.convertStackTraceToString(e));
                    }
                }

                // These three keys are written whenever a token was extracted, holding empty JSON
                // values when no TSA certificate matched.
                timestampInfo.put("status", status);
                timestampInfo.put("certificate", tsaCertificate);
                timestampInfo.put("certificates", tsaCertChain);
            }
        } catch (JSONException e) {
            // A JSON error stops the filling; it is logged and the partly filled object is still
            // returned.
            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(),
                Common.convertStackTraceToString(e));
        }

        return timestampInfo;
    }

    /**
     * These accessors expose the recognised OIDs so callers can pick attributes out of a signer
     * and pass the same OID back to getTimestampCmsInfo.
     */
    public static String getContentTimestampOid() {
        return OID_TIMESTAMP_CONTENT;
    }

    public static String getSignatureTimestampOid() {
        return OID_TIMESTAMP_SIGNATURE;
    }

    public static String getEscTimestampOid() {
        return OID_TIMESTAMP_ESC;
    }

    public static String getArchiveTimestampOid() {
        return OID_ARCHIVE_TIMESTAMP;
    }

    /**
     * Any OID other than the four constants yields NONE.
     */
    private static TimestampType getTimestampType(String oid) {
        switch (oid) {
            case OID_TIMESTAMP_ESC:
                return TimestampType.ESC;

            case OID_TIMESTAMP_CONTENT:
                return TimestampType.CONTENT;

            case OID_TIMESTAMP_SIGNATURE:
                return TimestampType.SIGNATURE;

            case OID_ARCHIVE_TIMESTAMP:
                return TimestampType.ARCHIVE;

            default:
                return TimestampType.NONE;
        }
    }

    /**
     * Joins whichever accuracy parts are present. For 1 second and 500 milliseconds with no
     * microseconds, the builder holds "1 с 500 мс " and trim drops the trailing space. With no
     * parts the result is an empty string.
     */
    private static String formatAccuracy(Accuracy accuracy) {
        StringBuilder result = new StringBuilder();
        if (accuracy.getSeconds() != null) {
            result.append(accuracy.getSeconds().getValue().intValue()).append(" с ");
        }
        if (accuracy.getMillis() != null) {
            result.append(accuracy.getMillis().getValue().intValue()).append(" мс ");
        }
        if (accuracy.getMicros() != null) {
            result.append(accuracy.getMicros().getValue().intValue()).append(" мкс");
        }

        return result.toString().trim();
    }

    /**
     * toString returns the same text as the constant's name, and that text is what
     * getTimestampCmsInfo stores under type.
     */
    public enum TimestampType {
        CONTENT("CONTENT"),
        SIGNATURE("SIGNATURE"),
        ESC("ESC"),
        ARCHIVE("ARCHIVE"),
        NONE("NONE");

        private final String value;

        TimestampType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
