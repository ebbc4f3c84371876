package com.allevia.cms;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Security;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Opens signature files, password-protected ones included, for the managers that work on them.
 */
public class CmsManager {
    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    private File openedFile;

    public interface CmsParserFunction<T> {
        T apply(CMSSignedDataParser parser) throws Exception;
    }

    /**
     * Returns the signature read from in. With a password, in is a password-protected CMS
     * EnvelopedData whose content is the signature, and the decrypted content is returned.
     */
    public static InputStream openSignature(InputStream in, String password) throws Exception {
        if (password == null || password.isEmpty()) {
            return in;
        }
        RecipientInformation recipient = new CMSEnvelopedDataParser(in).getRecipientInfos().iterator().next();
        return recipient.getContentStream(
                new JcePasswordEnvelopedRecipient(password.toCharArray()).setProvider("BC")).getContentStream();
    }

    protected <T> T withCmsParser(File file, String password, CmsParserFunction<T> function) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            CMSSignedDataParser parser = new CMSSignedDataParser(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), openSignature(in, password));
            openedFile = file;
            return function.apply(parser);
        }
    }

    protected boolean isDetachedSignature(CMSSignedDataParser parser) throws Exception {
        return parser.getSignedContent() == null;
    }

    /**
     * Writes the content into toDir, named as the opened signature file less its last extension.
     */
    protected void saveContentToFile(CMSTypedStream content, String toDir) throws Exception {
        String name = openedFile.getName();
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        Files.copy(content.getContentStream(), Paths.get(toDir, name), StandardCopyOption.REPLACE_EXISTING);
    }
}
