package com.webperfcenter.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.dalvinia.monitoring.LinuxPerformanceMonitor;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

/**
 * Stand-in for a server monitoring agent (a host program), for runs on this machine: listens on
 * 127.0.0.1 (port from the first argument, 1098 unless given) and answers the line protocol of
 * RemoteAgentConnection with this machine's counters; it keeps no logs and is always idle.
 */
public class ServerAgentStandIn
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1098;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
        {
            while (true)
                serve(server.accept());
        }
    }

    private static void serve(Socket socket)
    {
        try (socket)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0 && c != '\n';)
                line.write(c);
            String command = line.toString(StandardCharsets.UTF_8.name()).split(" ")[0];
            String answer;
            switch (command)
            {
            case "VERSION":
                answer = "1.0";
                break;
            case "SAMPLE":
                StringBuilder values = new StringBuilder();
                for (PredefinedCounterDescriptor counter : PredefinedCounterDescriptor.BASIC_COUNTERS)
                    values.append(MONITOR.getCounter(counter)).append(' ');
                answer = values.toString().trim();
                break;
            case "IDLE":
                answer = "true";
                break;
            case "LOGS":
                answer = "0";
                break;
            default:
                answer = "OK";
            }
            OutputStream out = socket.getOutputStream();
            out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        catch (Exception e)
        {
            System.err.println("ServerAgentStandIn: " + e);
        }
    }

    private static final LinuxPerformanceMonitor MONITOR = new LinuxPerformanceMonitor();
}
