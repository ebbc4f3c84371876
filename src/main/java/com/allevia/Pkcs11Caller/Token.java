/*
 * Holds what a connected token reports. Its identity, connection flags and memory figures are set
 * once in the constructor, its PIN state is set later through setPinState, and its certificates
 * are kept by alias. Callers build a Token, then set the PIN state and add certificates; until
 * setPinState runs, all four PIN flags read false.
 */
package com.allevia.Pkcs11Caller;

import java.util.LinkedHashMap;
import java.util.Set;

// What a connected token reports, and its certificates by alias in the order they were added.
public class Token {
  private final String mId;
  private final String mStore;
  private final String mLabel;
  private final String mModel;
  private final String mSerialNumber;
  private final String mHardwareVersion;
  private final boolean mIsNfc;
  private final boolean mIsBluetooth;
  private final long mTotalMemory;
  private final long mFreeMemory;
  private boolean mUserPinLocked;
  private boolean mUserPinFinalTry;
  private boolean mPinLocked;
  private boolean mPinFinalTry;
  /**
   * Keyed by alias in insertion order, so listings follow the order in which certificates were
   * added.
   */
  private final LinkedHashMap<String, Certificate> mCertificates = new LinkedHashMap<>();

  public Token(String id, String store, String label, String model, String serialNumber,
               String hardwareVersion, boolean isNfc, boolean isBluetooth, long totalMemory, long freeMemory) {
    mId = id;
    mStore = store;
    mLabel = label;
    mModel = model;
    mSerialNumber = serialNumber;
    mHardwareVersion = hardwareVersion;
    mIsNfc = isNfc;
    mIsBluetooth = isBluetooth;
    mTotalMemory = totalMemory;
    mFreeMemory = freeMemory;
  }

  public void setPinState(boolean userPinLocked, boolean userPinFinalTry, boolean pinLocked, boolean pinFinalTry) {
    mUserPinLocked = userPinLocked;
    mUserPinFinalTry = userPinFinalTry;
    mPinLocked = pinLocked;
    mPinFinalTry = pinFinalTry;
  }

  /**
   * A second certificate with the same alias replaces the first but keeps the first one's place in
   * the order.
   */
  public void addCertificate(Certificate certificate) {
    mCertificates.put(certificate.alias(), certificate);
  }

  /**
   * Returns the map's live key view, not a copy: removing a key through it removes that
   * certificate, and later additions show up in it.
   */
  public Set<String> enumerateCertificates() {
    return mCertificates.keySet();
  }

  /**
   * Null when no certificate has that alias.
   */
  public Certificate getCertificate(String alias) {
    return mCertificates.get(alias);
  }

  public String getId() {
    return mId;
  }

  public String getStore() {
    return mStore;
  }

  public String getLabel() {
    return mLabel;
  }

  public String getModel() {
    return mModel;
  }

  public String getSerialNumber() {
    return mSerialNumber;
  }

  public String getHardwareVersion() {
    return mHardwareVersion;
  }

  public boolean isNfc() {
    return mIsNfc;
  }

  public boolean isBluetooth() {
    return mIsBluetooth;
  }

  public boolean getUserPinLocked() {
    return mUserPinLocked;
  }

  public boolean getUserPinFinalTry() {
    return mUserPinFinalTry;
  }

  public boolean getPinLocked() {
    return mPinLocked;
  }

  public boolean getPinFinalTry() {
    return mPinFinalTry;
  }

  public long getTotalMemory() {
    return mTotalMemory;
  }

  public long getFreeMemory() {
    return mFreeMemory;
  }
}
