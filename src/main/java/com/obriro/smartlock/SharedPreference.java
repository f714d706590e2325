/*
 * Wraps one app-wide SharedPreferences file, named PREF_NAME, behind a lazily created singleton
 * with a putValue and getValue overload for each type. Every call looks the file up again through
 * ApplicationClass.getContext() and writes with commit(), which is synchronous, so writes block
 * the calling thread. Doubles have no preference type of their own and are stored as long bits.
 * Reads catch every exception and fall back to the caller's default, so a key stored under a
 * different type reads as the default instead of throwing.
 */
package com.obriro.smartlock;

import android.content.SharedPreferences;

public class SharedPreference {
    /**
     * volatile is what makes the double-checked locking in getInstance correct: without it another
     * thread could see a non-null but not fully constructed instance.
     */
    private static volatile SharedPreference uniqueInstance;
    private SharedPreference() {
    }
    public static SharedPreference getInstance() {
        // The unsynchronized outer check is the fast path once the instance exists; the inner
        // check, under the lock, stops two racing first callers from both constructing one.
        if(uniqueInstance == null) {
            synchronized (SharedPreference.class) {
                if(uniqueInstance == null) {
                    uniqueInstance = new SharedPreference();
                }
            }
        }
        return uniqueInstance;
    }

    public static final String PREF_NAME = "com.obriro.smartlock";

    public void removeValue(String key) {
        // Mode 0 is MODE_PRIVATE; removing a key that is not present still commits without error.
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key).commit();
    }

    public void putValue(String key, String value) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putValue(String key, boolean value) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putValue(String key, int value) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putValue(String key, float value) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void putValue(String key, long value) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Stored through putLong, so the key must be read back with the double overload: 1.5 is saved
     * as the long 0x3FF8000000000000, and the long overload would return that raw integer instead.
     */
    public void putValue(String key, double value) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.commit();
    }

    public String getValue(String key, String dftValue) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        try {
            // getString throws ClassCastException when the key holds another type; the empty catch
            // then keeps the default, and the same pattern repeats in every getter below.
            dftValue = pref.getString(key, dftValue);
        } catch(Exception e) {}
        return dftValue;
    }

    public int getValue(String key, int dftValue) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        try {
            dftValue = pref.getInt(key, dftValue);
        } catch(Exception e) {}
        return dftValue;
    }

    public float getValue(String key, float dftValue) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        try {
            dftValue = pref.getFloat(key, dftValue);
        } catch(Exception e) {}
        return dftValue;
    }

    public double getValue(String key, double dftValue) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        try {
            // The default is encoded to bits as the fallback and the result is decoded back, so a
            // missing key returns dftValue unchanged.
            dftValue = Double.longBitsToDouble(pref.getLong(key, Double.doubleToLongBits(dftValue)));
        } catch(Exception e) {}
        return dftValue;
    }

    public long getValue(String key, long dftValue) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        try {
            dftValue = pref.getLong(key, dftValue);
        } catch(Exception e) {}
        return dftValue;
    }

    public boolean getValue(String key, boolean dftValue) {
        SharedPreferences pref = ApplicationClass.getContext().getSharedPreferences(PREF_NAME, 0);
        try {
            dftValue = pref.getBoolean(key, dftValue);
        } catch(Exception e) {}
        return dftValue;
    }
}
