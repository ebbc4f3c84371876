// Stand-in for CryptoPro's CAdES library, which no registry serves; it does the work with BouncyCastle.
package ru.CryptoPro.CAdES;

public enum CAdESType {
    PKCS7,
    CAdES_BES,
    CAdES_T,
    CAdES_X_Long_Type_1
}
