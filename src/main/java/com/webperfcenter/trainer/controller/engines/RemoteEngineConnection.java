/*
 * Client side of that protocol. Every command opens a new TCP socket with a five-second connect
 * timeout, writes one UTF-8 line and reads the reply, so calls share no socket. The constructor
 * asks for VERSION at once, so a connection object exists only for an engine that answered. File
 * transfers send or read a length line followed by raw bytes. stream leaves the socket open for
 * the caller to read from and close.
 */
package com.webperfcenter.trainer.controller.engines;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.TempFilePath;
import com.dalvinia.net.hostname.HostPort;
import com.webperfcenter.trainer.server.iPlaybackEngine;

/**
 * The line protocol spoken with a remote engine: one command line, one answer line.
 * VERSION answers the engine version; PING answers PONG; RUN file users elapsed_ms runs a load
 * test sent before as a file, its answer lines streamed until DONE (see RemoteEngineRun); USERS n
 * and STOP now|case change and end the run; GET name answers the length and the bytes of a file
 * (-1 and none for a file the engine does not have); PUT name length sends one; DELETE name removes one.
 */
public class RemoteEngineConnection implements iPlaybackEngine
{
    RemoteEngineConnection(HostPort address) throws IOException
    {
        _address = address;
        // Throws an IOException, which ends construction, when the engine cannot be reached or
        // answers with ERROR.
        _version = call("VERSION");
    }

    public String getVersion()
    {
        return _version;
    }

    /** Sends one command on a new connection and reads the answer line. */
    public String call(String command) throws IOException
    {
        try (Socket socket = open())
        {
            // This also limits the wait for the answer, so a silent engine fails after five
            // seconds with a SocketTimeoutException, which is an IOException.
            socket.setSoTimeout(TIMEOUT_MS);
            socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            // An answer starting with ERROR, or the engine closing before it sends a line, becomes
            // an IOException that names the command.
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null || line.startsWith("ERROR"))
                throw new IOException("Engine " + _address + " refused " + command + ": " + line);
            return line;
        }
    }

    /** Sends one command on a new connection left open for the answer lines the engine streams. */
    public Socket stream(String command) throws IOException
    {
        Socket socket = open();
        try
        {
            socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            // The answer is read byte by byte with the readLine below, so no bytes after the first
            // line are buffered away from the caller, who goes on reading the same stream.
            String answer = readLine(new DataInputStream(socket.getInputStream()));
            if (!answer.startsWith("OK"))
                throw new IOException("Engine " + _address + " refused " + command + ": " + answer);
            return socket;
        }
        catch (IOException e)
        {
            // The socket is closed only on failure; on success the caller owns it and must close
            // it.
            socket.close();
            throw e;
        }
    }

    public SerializableFile downloadFile(String name) throws IOException
    {
        try (Socket socket = open())
        {
            socket.getOutputStream().write(("GET " + name + "\n").getBytes(StandardCharsets.UTF_8));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Example: the answer "3" followed by three bytes writes a three-byte copy, and "-1"
            // leaves no file. A length line that is not a number throws NumberFormatException
            // rather than IOException.
            int length = Integer.parseInt(readLine(in).trim());
            TempFilePath copy = new TempFilePath("engine");
            // a file the engine does not have (length -1) stays missing here
            if (length < 0)
                copy.getFile().delete();
            else
            {
                byte[] data = new byte[length];
                // readFully blocks until every byte has arrived, or throws EOFException if the
                // engine closes the connection early.
                in.readFully(data);
                Files.write(copy.getFile().toPath(), data);
            }
            return new SerializableFile(copy, () -> new File(name));
        }
    }

    /** Puts the file on the engine under the name it is meant for there; a file missing here is deleted there. */
    public void sendFile(SerializableFile file) throws IOException
    {
        // Only the file name of the destination is sent, so any directory part is not passed to
        // the engine.
        String name = file.getDestination().getFile().getName();
        if (!file.getFile().exists())
        {
            // Mirrors the missing-file case of GET: a file absent here becomes a delete on the
            // engine.
            call("DELETE " + name);
            return;
        }
        // The whole file is read into memory first so its length is known for the PUT line.
        // Example: "PUT data.csv 1024" followed by 1024 bytes.
        byte[] data = Files.readAllBytes(file.getFile().toPath());
        try (Socket socket = open())
        {
            OutputStream out = socket.getOutputStream();
            out.write(("PUT " + name + " " + data.length + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.flush();
            // The answer must start with OK; any other answer, or the engine closing before a
            // newline, fails.
            String answer = readLine(new DataInputStream(socket.getInputStream()));
            if (!answer.startsWith("OK"))
                throw new IOException("Engine " + _address + " refused the file: " + answer);
        }
    }

    /** Sends "COMMAND name args..." and answers the engine's reply line. */
    @Override
    public Object receiveCommand(Object[] command) throws IOException
    {
        // The parts are joined with single spaces using their toString. Example: {"start", 5}
        // sends "COMMAND start 5".
        StringBuilder line = new StringBuilder("COMMAND");
        for (Object part : command)
            line.append(' ').append(part);
        return call(line.toString());
    }

    private Socket open() throws IOException
    {
        Socket socket = new Socket();
        // The connect timeout is the same five seconds, and the host is reached by its display
        // name.
        socket.connect(new InetSocketAddress(_address.getHostName().getDisplayName(), _address.getPort()), TIMEOUT_MS);
        return socket;
    }

    private static String readLine(DataInputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        // Reads up to a newline and drops it. Each byte becomes one char, so answer lines are read
        // as single-byte characters.
        for (int c; (c = in.read()) != '\n';)
        {
            if (c < 0)
                throw new IOException("Connection closed by the engine");
            line.append((char)c);
        }
        return line.toString();
    }

    /**
     * Used as the connect timeout for every socket and as the read timeout in call.
     */
    private static final int TIMEOUT_MS = 5000;
    private final HostPort _address;
    private final String _version;
}
