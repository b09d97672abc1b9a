/*
 * Holds a cookie's name and value bytes for display and compares cookies by content, so equal name
 * and value bytes make equal objects.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.cookies;

import com.webperfcenter.net.Cookie;

import java.util.Arrays;

public class DisplayableCookie {
    private final byte[] _name, _value;
    
    public DisplayableCookie(final Cookie cookie) {
        _name = cookie.getName();
        _value = cookie.getValue();
    }
    
    public String getName() {
        // Decodes the bytes with the platform's default charset.
        return new String(_name);
    }
    
    public String getValue() {
        if (_value == null) {
            return null;
        }
        return new String(_value);
    }
    
    @Override
    public int hashCode() {
        // Since + binds tighter than ^, this is the class hash XOR the sum of the two array
        // hashes; a null value hashes as 0.
        return DisplayableCookie.class.hashCode() ^ Arrays.hashCode(_name) + Arrays.hashCode(_value);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof DisplayableCookie)) {
            return false;
        }
        
        final DisplayableCookie that = (DisplayableCookie)obj;
        // Arrays.equals treats two null values as equal, matching the hash of 0 for a null value.
        return Arrays.equals(this._name, that._name) && Arrays.equals(this._value, that._value);
    }
}
