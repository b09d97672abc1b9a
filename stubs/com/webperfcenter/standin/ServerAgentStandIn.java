package com.webperfcenter.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import com.dalvinia.filing.FileChecksumGenerator;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.monitoring.LinuxPerformanceMonitor;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

/**
 * Stand-in for a server monitoring agent (a host program), for runs on this machine: listens on
 * 127.0.0.1 (port from the first argument, 1098 unless given) and answers the line protocol of
 * RemoteAgentConnection with this machine's counters. It reports the version given as the second
 * argument (6.0.0 unless given) until an upgrade sends it a version file; it keeps the files sent
 * to it in the current folder (those sent with their path, and the folders, under that path there:
 * the installation is the current folder, its configuration folder "config"), and its log (each command it answered, and the messages sent to
 * it) in wpc-diagnostic.log there; it keeps no counter logs and is always idle.
 */
public class ServerAgentStandIn
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1098;
        _version = args.length > 1 ? args[1] : "6.0.0";
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
        {
            log("agent " + _version + " listening on " + port);
            while (true)
                serve(server.accept());
        }
    }

    private static void serve(Socket socket)
    {
        try (socket)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String[] f = readLine(in).split(" ", 2);
            OutputStream out = socket.getOutputStream();
            if (!"SAMPLE".equals(f[0]))
                log(String.join(" ", f));
            switch (f[0])
            {
            case "SAMPLE":
                StringBuilder values = new StringBuilder();
                for (PredefinedCounterDescriptor counter : PredefinedCounterDescriptor.BASIC_COUNTERS)
                    values.append(MONITOR.getCounter(counter)).append(' ');
                write(out, values.toString().trim());
                break;
            case "IDLE":
                write(out, "true");
                break;
            case "LOGS":
                write(out, "0");
                break;
            default:
                answer(f, in, out);
            }
        }
        catch (Exception e)
        {
            log("failed: " + e);
        }
    }

    /**
     * Answers the commands an agent program and a remote engine share: VERSION, GET name, PUT name
     * length, FILE, DELETE path, INFO, OUT text and UPGRADED; any other is refused.
     */
    static void answer(String[] f, DataInputStream in, OutputStream out) throws IOException, ClassNotFoundException
    {
        switch (f[0])
        {
        case "VERSION":
            write(out, _version);
            break;
        case "GET":
            Path path = Paths.get(f[1].trim()).getFileName();
            byte[] data = Files.exists(path) ? Files.readAllBytes(path) : new byte[0];
            write(out, String.valueOf(data.length));
            out.write(data);
            out.flush();
            break;
        case "PUT":
            String[] put = f[1].split(" ");
            byte[] bytes = new byte[Integer.parseInt(put[1])];
            in.readFully(bytes);
            Files.write(Paths.get(put[0]).getFileName(), bytes);
            keep(bytes);
            write(out, "OK");
            break;
        case "FILE":
            SerializableFile sent = (SerializableFile)new ObjectInputStream(in).readObject();
            File target = sent.getDestination().getFile();
            if (sent.getFile().isFile())
            {
                target.getAbsoluteFile().getParentFile().mkdirs();
                Files.move(sent.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                keep(Files.readAllBytes(target.toPath()));
            }
            else
                target.mkdirs();
            write(out, "OK");
            break;
        case "DELETE":
            Files.deleteIfExists(Paths.get(f[1].substring(f[1].indexOf(':') + 1)).getFileName());
            write(out, "OK");
            break;
        case "INFO":
            Collection<FileMetaInfo> infos = new ArrayList<FileMetaInfo>();
            @SuppressWarnings("unchecked")
            Collection<SimpleFilePath> folders = (Collection<SimpleFilePath>)new ObjectInputStream(in).readObject();
            for (SimpleFilePath folder : folders)
                infos.addAll(FileMetaInfo.getInfoWithChildren(folder, null, new FileChecksumGenerator()));
            ObjectOutputStream objects = new ObjectOutputStream(out);
            objects.writeObject(infos);
            objects.flush();
            break;
        case "OUT":
            write(out, "OK");
            break;
        case "UPGRADED":
            if (_sent_version != null)
                _version = _sent_version;
            log("now version " + _version);
            write(out, "OK");
            break;
        default:
            write(out, "ERROR unknown command " + f[0]);
        }
    }

    /** A version file sent is the version reported once the upgrade is done. */
    private static void keep(byte[] bytes)
    {
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.startsWith("version="))
            _sent_version = text.substring("version=".length()).trim();
    }

    static String readLine(DataInputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n';)
            line.write(c);
        return line.toString(StandardCharsets.UTF_8.name());
    }

    static void write(OutputStream out, String line) throws IOException
    {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Appends the line, timed, to the log in the current folder. */
    static synchronized void log(String line)
    {
        try (Writer writer = new FileWriter(LOG, StandardCharsets.UTF_8, true))
        {
            writer.write(new Date() + " " + line + System.lineSeparator());
        }
        catch (IOException e)
        {
            System.err.println("ServerAgentStandIn: log " + e);
        }
    }

    private static final File LOG = new File("wpc-diagnostic.log");
    private static final LinuxPerformanceMonitor MONITOR = new LinuxPerformanceMonitor();
    static volatile String _version = "6.0.0";
    private static volatile String _sent_version;
}
