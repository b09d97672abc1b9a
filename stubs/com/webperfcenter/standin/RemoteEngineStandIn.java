package com.webperfcenter.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a remote load engine (a host program), for runs on this machine: listens on
 * 127.0.0.1 (port from the first argument, 1099 unless given) and speaks the line protocol of
 * RemoteEngineConnection. RUN users duration_ms urls... has each user GET the URLs in turn until
 * the duration has passed or STOP arrives, then answers DONE hits failures total_ms. Files of GET
 * and PUT live in the current folder.
 */
public class RemoteEngineStandIn
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
        {
            while (true)
            {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static volatile boolean _stop;

    private static void serve(Socket socket)
    {
        try (socket)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] f = readLine(in).split(" ");
            switch (f[0])
            {
            case "VERSION":
                write(out, "1.0");
                break;
            case "PING":
                write(out, "PONG");
                break;
            case "STOP":
                _stop = true;
                write(out, "OK");
                break;
            case "RUN":
                write(out, run(Integer.parseInt(f[1]), Long.parseLong(f[2]), java.util.Arrays.copyOfRange(f, 3, f.length)));
                break;
            case "GET":
                Path path = Paths.get(f[1]).getFileName();
                byte[] data = Files.exists(path) ? Files.readAllBytes(path) : new byte[0];
                write(out, String.valueOf(data.length));
                out.write(data);
                break;
            case "PUT":
                byte[] bytes = new byte[Integer.parseInt(f[2])];
                in.readFully(bytes);
                Files.write(Paths.get(f[1]).getFileName(), bytes);
                write(out, "OK");
                break;
            default:
                write(out, "ERROR unknown command " + f[0]);
            }
        }
        catch (IOException | RuntimeException e)
        {
            System.err.println("RemoteEngineStandIn: " + e);
        }
    }

    private static String run(int users, long duration_ms, String[] urls) throws IOException
    {
        _stop = false;
        AtomicLong hits = new AtomicLong(), failures = new AtomicLong(), total = new AtomicLong();
        long end = System.currentTimeMillis() + duration_ms;
        List<Thread> threads = new ArrayList<Thread>();
        for (int u = 0; u < users; u++)
        {
            Thread t = new Thread(() -> {
                for (int i = 0; !_stop && System.currentTimeMillis() < end && urls.length > 0; i++)
                {
                    long start = System.currentTimeMillis();
                    try
                    {
                        HttpURLConnection c = (HttpURLConnection)new URL(urls[i % urls.length]).openConnection();
                        if (c.getResponseCode() >= 400)
                            failures.incrementAndGet();
                        c.getInputStream().readAllBytes();
                    }
                    catch (IOException e)
                    {
                        failures.incrementAndGet();
                    }
                    hits.incrementAndGet();
                    total.addAndGet(System.currentTimeMillis() - start);
                }
            });
            threads.add(t);
            t.start();
        }
        for (Thread t : threads)
        {
            try
            {
                t.join();
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
        }
        return "DONE " + hits + " " + failures + " " + total;
    }

    private static String readLine(DataInputStream in) throws IOException
    {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n';)
            line.write(c);
        return line.toString(StandardCharsets.UTF_8.name());
    }

    private static void write(OutputStream out, String line) throws IOException
    {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
