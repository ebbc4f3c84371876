// Stand-in for CryptoPro's CAdES library, which no registry serves; it does the work with BouncyCastle.
package ru.CryptoPro.CAdES;

import java.io.InputStream;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class CAdESSignature {
    private final CMSSignedData signedData;

    /**
     * data is the signed content of a detached signature, or null.
     */
    public CAdESSignature(InputStream signature, InputStream data) throws Exception {
        signedData = data == null ? new CMSSignedData(signature)
                : new CMSSignedData(new CMSProcessableByteArray(data.readAllBytes()), signature);
    }

    public CAdESSigner[] getCAdESSignerInfos() {
        return signedData.getSignerInfos().getSigners().stream()
                .map(signerInfo -> new CAdESSigner(signerInfo, signedData))
                .toArray(CAdESSigner[]::new);
    }
}
