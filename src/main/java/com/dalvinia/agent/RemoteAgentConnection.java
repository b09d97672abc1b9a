package com.dalvinia.agent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;

/**
 * The line protocol spoken with a server monitoring agent, one connection per command (through a
 * SOCKS proxy when one is set): VERSION, SAMPLE (answers cpu memory disk net_sent), IDLE, OUT text,
 * UPGRADED, DELETE path, LOGS (answers a count, then one log per line), GET name (answers a length
 * and the bytes), FILE (then a serialized file, kept at its path there), INFO (then a serialized
 * list of folders; answers a serialized list of file information).
 */
public class RemoteAgentConnection implements IAgentApplication
{
    public RemoteAgentConnection(InetSocketAddress address, Proxy proxy)
    {
        _address = address;
        _proxy = proxy == null ? Proxy.NO_PROXY : proxy;
    }

    /** Sends the command and reads the answer line. */
    public String call(String command) throws IOException
    {
        try (Socket socket = open())
        {
            send(socket, command);
            return answer(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
        }
    }

    /** Sends the command and reads the counted lines that answer it. */
    public java.util.List<String> callForLines(String command) throws IOException
    {
        try (Socket socket = open())
        {
            send(socket, command);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            java.util.List<String> lines = new ArrayList<String>();
            for (int n = Integer.parseInt(answer(in).trim()); n > 0; n--)
                lines.add(readLine(in));
            return lines;
        }
    }

    public boolean isIdle() throws IOException
    {
        return Boolean.parseBoolean(call("IDLE").trim());
    }

    public void out(String message) throws IOException
    {
        call("OUT " + message.replace('\n', ' '));
    }

    public void notifySoftwareUpgradeCompleted() throws IOException
    {
        call("UPGRADED");
    }

    public void deleteFiles(Set<IFilePath> files) throws IOException
    {
        for (IFilePath file : files)
            call("DELETE " + file);
    }

    @SuppressWarnings("unchecked")
    public Collection<FileMetaInfo> getInfoWithChildren(Collection<SimpleFilePath> folders, java.io.FileFilter filter) throws IOException
    {
        try (Socket socket = open())
        {
            send(socket, "INFO");
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new ArrayList<SimpleFilePath>(folders));
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            in.setObjectInputFilter(INFO_CLASSES);
            return (Collection<FileMetaInfo>)in.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException("Unreadable answer from the agent at " + _address, e);
        }
    }

    public SerializableFile downloadFile(String name) throws IOException
    {
        try (Socket socket = open())
        {
            send(socket, "GET " + name);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] data = new byte[Integer.parseInt(answer(in).trim())];
            in.readFully(data);
            File file = File.createTempFile("agent", ".log");
            Files.write(file.toPath(), data);
            return new SerializableFile(() -> file);
        }
    }

    /** Sends the file (a folder: no content) for its path at the agent, where a folder is created. */
    public void sendFile(SerializableFile file) throws IOException
    {
        try (Socket socket = open())
        {
            send(socket, "FILE");
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(file);
            out.flush();
            answer(new DataInputStream(socket.getInputStream()));
        }
    }

    private Socket open() throws IOException
    {
        Socket socket = new Socket(_proxy);
        socket.connect(_address, TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
        return socket;
    }

    private static void send(Socket socket, String command) throws IOException
    {
        OutputStream out = socket.getOutputStream();
        out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private String answer(DataInputStream in) throws IOException
    {
        String line = readLine(in);
        if (line.startsWith("ERROR"))
            throw new IOException("Agent " + _address + ": " + line);
        return line;
    }

    private static String readLine(InputStream in) throws IOException
    {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';)
        {
            if (c < 0)
                throw new IOException("Connection closed by the agent");
            line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }

    private static final int TIMEOUT_MS = 10000;
    /** What an INFO answer holds: a list of file information. */
    private static final ObjectInputFilter INFO_CLASSES = ObjectInputFilter.Config.createFilter("java.util.ArrayList;com.dalvinia.filing.*;!*");
    private final InetSocketAddress _address;
    private final Proxy _proxy;
}
