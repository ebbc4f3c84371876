/*
 * Names a signature's CAdES type: three types get their own names, and every other type is
 * reported as PKCS7; a null type throws.
 */
package com.allevia.verify;

import ru.CryptoPro.CAdES.CAdESType;

public class CAdESAnalyzer {

    /**
     * Returns the name of a signature's CAdES type.
     */
    public static String detectCadesType(CAdESType type) {
        switch (type) {
            case CAdES_BES:
                return "CAdES-BES";
            case CAdES_T:
                return "CAdES-T";
            case CAdES_X_Long_Type_1:
                return "CAdES-X Long Type 1";
            default:
                return "PKCS7";
        }
    }
}
