/*
 * Opens a signature, decrypting it first when a password is given, parses its signers with the
 * CAdES library and verifies each one. It then passes the signers, whether the signature is
 * detached and the overall result to a handler. The handler runs while the files are still open,
 * and its result is returned.
 */
package com.allevia.verify;

import com.allevia.cms.CmsManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.bouncycastle.cms.CMSSignedData;

import ru.CryptoPro.CAdES.CAdESSignature;
import ru.CryptoPro.CAdES.CAdESSigner;

/**
 * Opens a signature, attached or detached, and hands its signers and overall status to a handler.
 */
public class VerifyStreamHelper {

    public interface Handler<T> {
        T handle(Response response) throws Exception;
    }

    public static class Response {
        public final CAdESSigner[] signers;
        public final boolean isDetached;
        public final boolean verifyStatus;

        Response(CAdESSigner[] signers, boolean isDetached, boolean verifyStatus) {
            this.signers = signers;
            this.isDetached = isDetached;
            this.verifyStatus = verifyStatus;
        }
    }

    /**
     * sign is "" for a signature attached in filePath, else the path of a detached signature over
     * the data in filePath.
     */
    public static <T> T verify(String filePath, String sign, String password, Handler<T> handler) throws Exception {
        // A non-empty sign means the signature sits in that file and the signed data in filePath.
        boolean hasDetachedFile = !sign.isEmpty();
        try (InputStream in = new FileInputStream(hasDetachedFile ? sign : filePath);
             InputStream data = hasDetachedFile ? new FileInputStream(filePath) : null) {
            // Read fully because the bytes are parsed twice, once by the CAdES parser and once by
            // CMSSignedData.
            byte[] signature = CmsManager.openSignature(in, password).readAllBytes();
            CAdESSigner[] signers = new CAdESSignature(new ByteArrayInputStream(signature), data).getCAdESSignerInfos();
            boolean verifyStatus = true;
            for (CAdESSigner signer : signers) {
                try {
                    signer.verify(signer.getSignatureCertificates(), signer.getSignatureCRLs());
                } catch (Exception e) {
                    // One failed signer makes the overall status false, but the loop goes on so
                    // that every signer is tried.
                    verifyStatus = false;
                }
            }
            boolean isDetached = new CMSSignedData(signature).getSignedContent() == null;
            return handler.handle(new Response(signers, isDetached, verifyStatus));
        }
    }
}
