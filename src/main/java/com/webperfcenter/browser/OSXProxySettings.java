/*
 * Drives the networksetup tool through run, which starts a process, feeds it optional standard
 * input, collects its merged output and waits for its exit code. Reading needs no privileges, but
 * every change goes through admin, which runs the command under sudo with the password saved by a
 * successful checkSystemPassword, so that check must come first. Settings are read from the first
 * network service only but written to every service listed. The backup is one serialized
 * BrowserProxySettings file in the preferences folder.
 */
package com.webperfcenter.browser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dalvinia.util.SerializationUtils;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * The system proxy settings of Mac OS X, read and set with networksetup (as the administrator,
 * with the password checked by {@link #checkSystemPassword}) on every network service, and a
 * backup of them on disk to restore after a crash.
 */
public class OSXProxySettings
{
    public static boolean isOSX()
    {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    /** True when the password is the administrator's; it is then used for the changes. */
    public static boolean checkSystemPassword(String password)
    {
        try
        {
            // -S reads the password from standard input and -k drops any cached credentials first,
            // so an earlier login cannot let a wrong password pass; -v only validates.
            if (run(password, "sudo", "-S", "-k", "-v").exit != 0)
                return false;
            // Saved only after a successful check, in a static volatile field shared by all
            // callers and threads.
            _password = password;
            return true;
        }
        catch (IOException e)
        {
            Debug.log.out("OSXProxySettings.checkSystemPassword()", e);
            return false;
        }
    }

    /** The current system settings (of the first network service); null when they cannot be read. */
    public static BrowserProxySettings getOriginalOSXSystemProxySettings()
    {
        try
        {
            List<String> services = services();
            if (services.isEmpty())
                return null;
            BrowserProxySettings settings = new BrowserProxySettings();
            // Only the first listed service is read; a proxy that is off or has no server adds
            // nothing, leaving the result direct.
            readProxy(settings, "http", run(null, "networksetup", "-getwebproxy", services.get(0)).out);
            readProxy(settings, "https", run(null, "networksetup", "-getsecurewebproxy", services.get(0)).out);
            return settings;
        }
        catch (IOException e)
        {
            Debug.log.out("OSXProxySettings.getOriginalOSXSystemProxySettings()", e);
            return null;
        }
    }

    /** Parses networksetup's "Enabled: Yes / Server: h / Port: p" output into the settings. */
    static void readProxy(BrowserProxySettings settings, String protocol, String output)
    {
        String server = null;
        int port = -1;
        boolean enabled = false;
        // Example: "Enabled: Yes\nServer: h\nPort: 8080" sets the protocol to h on 8080; "Enabled:
        // No" leaves it unset, and a missing Port line gives -1.
        for (String line : output.split("\n"))
        {
            // The limit of 2 keeps any further colons inside the value.
            String[] kv = line.split(":", 2);
            if (kv.length < 2)
                continue;
            String value = kv[1].trim();
            if (kv[0].trim().equals("Enabled"))
                enabled = value.equals("Yes");
            else if (kv[0].trim().equals("Server"))
                server = value;
            else if (kv[0].trim().equals("Port"))
                port = Integer.parseInt(value);
        }
        if (enabled && server != null && server.length() > 0)
            settings.setProxy(protocol, server, port);
    }

    public static void setOSXSystemHTTPProxy(BrowserProxySettings settings) throws IOException
    {
        // Automatic settings also turn the system proxies off, since only fixed hosts are set
        // here.
        if (!settings.useProxy() || settings.useAutoProxy())
        {
            unsetOSXSystemProxy();
            return;
        }
        // The first failing command throws and leaves later services as they were; a protocol with
        // no host keeps whatever the system had for it.
        for (String service : services())
        {
            if (settings.getHttpProxyHost() != null)
                admin("networksetup", "-setwebproxy", service, settings.getHttpProxyHost(), String.valueOf(settings.getHttpProxyPort()));
            if (settings.getHttpsProxyHost() != null)
                admin("networksetup", "-setsecurewebproxy", service, settings.getHttpsProxyHost(), String.valueOf(settings.getHttpsProxyPort()));
        }
    }

    public static void unsetOSXSystemProxy() throws IOException
    {
        for (String service : services())
        {
            // Only the on/off state changes; each service keeps its stored server and port.
            admin("networksetup", "-setwebproxystate", service, "off");
            admin("networksetup", "-setsecurewebproxystate", service, "off");
        }
    }

    public static void saveProxySettingsToDisk(BrowserProxySettings settings) throws IOException
    {
        SerializationUtils.serializeToFile(settings, backup());
    }

    /** The backed-up settings; null when there is no backup. */
    public static BrowserProxySettings readProxySettingsFromDisk()
    {
        if (!backup().exists())
            return null;
        try
        {
            return (BrowserProxySettings)SerializationUtils.deserialize(backup(), OSXProxySettings.class.getClassLoader());
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            Debug.log.out("OSXProxySettings.readProxySettingsFromDisk()", e);
            return null;
        }
    }

    public static void deleteBackupProxySettings()
    {
        backup().delete();
    }

    private static File backup()
    {
        return new File(SystemProperties.getPreferencesFile("osx-proxy-backup.ser"));
    }

    private static List<String> services() throws IOException
    {
        // The output lists one service name per line.
        List<String> services = new ArrayList<String>(Arrays.asList(run(null, "networksetup", "-listallnetworkservices").out.split("\n")));
        // The first line is a note; disabled services are marked with '*'.
        services.removeIf(s -> s.trim().isEmpty() || s.startsWith("*") || s.startsWith("An asterisk"));
        return services;
    }

    private static void admin(String... command) throws IOException
    {
        // With -S, sudo takes the password saved by checkSystemPassword from standard input; a
        // nonzero exit becomes an IOException carrying the command and its output.
        List<String> sudo = new ArrayList<String>(Arrays.asList("sudo", "-S"));
        sudo.addAll(Arrays.asList(command));
        Result r = run(_password, sudo.toArray(new String[0]));
        if (r.exit != 0)
            throw new IOException(String.join(" ", command) + " failed: " + r.out);
    }

    private static Result run(String input, String... command) throws IOException
    {
        // Error output is merged in so that failure messages end up in the result text.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing standard input right after writing tells the process no more input is coming, so
        // a command that reads input doesn't wait for it.
        try (OutputStream in = p.getOutputStream())
        {
            if (input != null)
                in.write((input + "\n").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All output is read before waitFor so that a process filling its output pipe is not left
        // blocked while this thread waits for it to end.
        try (InputStream s = p.getInputStream())
        {
            s.transferTo(out);
        }
        try
        {
            return new Result(p.waitFor(), out.toString("UTF-8"));
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag before the exception carries the interruption to the
            // caller.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static final class Result
    {
        Result(int exit, String out)
        {
            this.exit = exit;
            this.out = out;
        }

        final int exit;
        final String out;
    }

    private static volatile String _password;
}
