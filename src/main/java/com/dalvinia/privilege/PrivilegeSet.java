/*
 * Holds one licence as parsed properties plus the exact bytes it came from, so it can be rewritten
 * or sent again unchanged. parse loads the properties, requires a serial and a signature, and
 * checks an RSA signature over the text without its signature line before any object exists. Every
 * getter reads the stored properties anew. Whether the licence is in force combines those fields
 * with runtime flags set by the manager and by validation, and explainProblem ranks the reasons.
 */
package com.dalvinia.privilege;

import com.dalvinia.filing.IFilePath;
import com.webperfcenter.util.TextFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * One installed licence: a serial and the privileges it grants, read from a licence file whose
 * signature must verify against the vendor's public key. A licence whose signature cannot be
 * verified is refused.
 */
public class PrivilegeSet
{
    /** Resource holding the vendor's public key (X.509 DER) that signs licences. */
    static final String VENDOR_KEY_RESOURCE = "/com/dalvinia/privilege/license-signing-key.der";
    /**
     * Privilege fields are stored as privilege.<name>: getPrivilege adds the prefix and
     * getPrivilegeNames strips it, so privilege.LoadTestUsers=200 is read as LoadTestUsers.
     */
    private static final String PRIVILEGE_PREFIX = "privilege.";

    /** Where an installed licence is kept. */
    public static class Source implements IFilePath
    {
        private static final long serialVersionUID = 1L;
        private final File _file;

        Source(File file)
        {
            _file = file;
        }

        public File getFile()
        {
            return _file;
        }
    }

    /**
     * All licence fields as key=value pairs, the signature line included.
     */
    private final Properties _fields;
    /**
     * The exact bytes parsed; getContent hands out copies, so the stored licence cannot be changed
     * from outside.
     */
    private final byte[] _content;
    /**
     * Null until the manager records the file the licence was loaded from or written to.
     */
    private Source _source;
    /**
     * Set from outside by validation; UNKNOWN never counts as a problem, only INVALID does.
     */
    private ValidationStatus _validation = ValidationStatus.UNKNOWN;
    /**
     * Set only by cancel and never cleared, so a cancelled object stays out of force; reinstalling
     * creates a new object.
     */
    private boolean _cancelled;
    private boolean _conflict_detected;

    private PrivilegeSet(Properties fields, byte[] content)
    {
        _fields = fields;
        _content = content;
    }

    /**
     * Reads a licence and verifies its signature.
     * @throws LicenseException when it is unreadable, unsigned or its signature does not verify.
     */
    public static PrivilegeSet parse(byte[] content) throws LicenseException
    {
        Properties fields = new Properties();
        try
        {
            fields.load(new ByteArrayInputStream(content));
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new LicenseException(TextFactory.getText("PrivilegeSet.unreadable"), e);
        }
        String signature = fields.getProperty("signature");
        // Both fields are required: without a signature nothing can be checked, and the serial is
        // the key the licence is stored under.
        if (fields.getProperty("serial") == null || signature == null)
            throw new LicenseException(TextFactory.getText("PrivilegeSet.unreadable"));
        // The signature covers the text without its own line, so it can live inside the file it
        // signs.
        if (!verify(signedPart(content), signature))
            throw new LicenseException(TextFactory.getText("PrivilegeSet.signature_invalid"));
        return new PrivilegeSet(fields, content);
    }

    /** The licence text without its signature line. */
    private static byte[] signedPart(byte[] content)
    {
        StringBuilder signed = new StringBuilder();
        // Splits on LF or CRLF and rejoins with LF, so a file saved with Windows line ends
        // verifies the same: serial=A CRLF signature=X CRLF becomes serial=A LF.
        for (String line : new String(content, StandardCharsets.UTF_8).split("\r?\n"))
            if (!line.startsWith("signature"))
                signed.append(line).append('\n');
        return signed.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean verify(byte[] signed, String signature)
    {
        // The key is read from the classpath on every verification, and try-with-resources closes
        // the stream.
        try (java.io.InputStream key_in = PrivilegeSet.class.getResourceAsStream(VENDOR_KEY_RESOURCE))
        {
            if (key_in == null)
                return false; // no vendor key ships with this build: nothing verifies
            // The resource holds an X.509-encoded RSA public key.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key_in.readAllBytes()));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(signed);
            // Whitespace around the Base64 text is trimmed before decoding; a signature that does
            // not match gives false.
            return verifier.verify(Base64.getDecoder().decode(signature.trim()));
        }
        catch (Exception e)
        {
            // Any failure, such as a malformed key or invalid Base64, counts as a signature that
            // does not verify, so parse refuses the licence.
            return false;
        }
    }

    public byte[] getContent()
    {
        return _content.clone();
    }

    public String getSerial()
    {
        return _fields.getProperty("serial");
    }

    public Source getSource()
    {
        return _source;
    }

    void setSource(File file)
    {
        _source = new Source(file);
    }

    /** @return the value of a privilege, or null when this licence does not grant it. */
    public String getPrivilege(String name)
    {
        return _fields.getProperty(PRIVILEGE_PREFIX + name);
    }

    public Set<String> getPrivilegeNames()
    {
        Set<String> names = new TreeSet<>();
        for (String key : _fields.stringPropertyNames())
            if (key.startsWith(PRIVILEGE_PREFIX))
                names.add(key.substring(PRIVILEGE_PREFIX.length()));
        return names;
    }

    /** @return when the licence ends, or null for a permanent one. */
    public Date getExpiration()
    {
        String expiration = _fields.getProperty("expiration");
        // The value is milliseconds since the epoch; text that is not a number throws
        // NumberFormatException on every call.
        return expiration == null ? null : new Date(Long.parseLong(expiration.trim()));
    }

    public boolean isTemporary()
    {
        return getExpiration() != null;
    }

    public boolean isExpired()
    {
        Date expiration = getExpiration();
        // Compared with the clock on every call, so the licence drops out of force the moment its
        // time passes, with no event needed.
        return expiration != null && expiration.before(new Date());
    }

    /** @return whether the licence is for an older release than this one. */
    public boolean isObsolete()
    {
        // A licence with no version field counts as version 0 and is obsolete when that is below
        // CurrentLicenseVersion.get().
        return Integer.parseInt(_fields.getProperty("version", "0").trim()) < CurrentLicenseVersion.get();
    }

    public boolean needsActivation()
    {
        // parseBoolean is true only for "true" in any letter case; a missing field means no
        // activation is required.
        return Boolean.parseBoolean(_fields.getProperty("activation_required")) && !isActivated();
    }

    public boolean isActivated()
    {
        return Boolean.parseBoolean(_fields.getProperty("activated"));
    }

    public boolean isDeactivated()
    {
        return Boolean.parseBoolean(_fields.getProperty("deactivated"));
    }

    /** @return whether this licence replaces the given one (an upgrade names the serial it upgrades). */
    public boolean isUpgradeFrom(PrivilegeSet other)
    {
        // A licence without an upgrade_from field upgrades nothing, because equals(null) is false.
        return other != null && other.getSerial().equals(_fields.getProperty("upgrade_from"));
    }

    public boolean hasConflictBeenDetected()
    {
        return _conflict_detected;
    }

    void setConflictDetected()
    {
        _conflict_detected = true;
    }

    public synchronized void setValidationStatus(ValidationStatus status)
    {
        // Synchronized with the getter, so a status set on one thread is seen by readers on
        // others.
        _validation = status;
    }

    public synchronized ValidationStatus getValidationStatus()
    {
        return _validation;
    }

    void cancel()
    {
        _cancelled = true;
    }

    /** @return whether the licence grants nothing now: cancelled, invalid, expired, deactivated, obsolete or not activated. */
    public boolean hasProblem()
    {
        return explainProblem() != null;
    }

    /** @return why the licence grants nothing, or null when it is in force. */
    public String explainProblem()
    {
        // The first matching reason wins: a cancelled licence that is also expired reports
        // invalid, and an expired one that needs activation reports expired.
        if (_cancelled || getValidationStatus() == ValidationStatus.INVALID)
            return TextFactory.getText("PrivilegeSet.problem.invalid");
        if (isExpired())
            return TextFactory.getText("PrivilegeSet.problem.expired");
        if (isDeactivated())
            return TextFactory.getText("PrivilegeSet.problem.deactivated");
        if (needsActivation())
            return TextFactory.getText("PrivilegeSet.problem.needs_activation");
        if (isObsolete())
            return TextFactory.getText("PrivilegeSet.problem.obsolete");
        return null;
    }

    SupportStatus<SupportForm> getSupportStatus()
    {
        // A missing support field means COMMUNITY; an unknown name makes valueOf throw
        // IllegalArgumentException.
        String form = _fields.getProperty("support", SupportForm.COMMUNITY.name()).trim();
        String until = _fields.getProperty("support_expiration");
        // support_expiration is in milliseconds since the epoch; when it is absent, support never
        // lapses.
        return new SupportStatus<>(SupportForm.valueOf(form), until == null ? null : new Date(Long.parseLong(until.trim())));
    }

    public String getShortSummary()
    {
        // The names come sorted from a TreeSet, as in SERIAL [LoadTestUsers, RealBrowsers].
        return getSerial() + " " + getPrivilegeNames();
    }

    public String getLongSummary()
    {
        // The first line is the serial, followed by one indented line per privilege, then the
        // expiry and any problem.
        StringBuilder summary = new StringBuilder(getSerial());
        for (String name : getPrivilegeNames())
            summary.append("\n  ").append(name).append(" = ").append(getPrivilege(name));
        if (getExpiration() != null)
            summary.append("\n  expires ").append(getExpiration());
        String problem = explainProblem();
        if (problem != null)
            summary.append("\n  ").append(problem);
        return summary.toString();
    }

    public String toString()
    {
        // The serial alone, so lists of licences display by serial.
        return getSerial();
    }
}
