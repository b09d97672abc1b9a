package com.webperfcenter.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the outside upload services (the S3 storage that results are uploaded to, and the
 * support request upload), for runs on this machine: listens on 127.0.0.1 (port from the first
 * argument, 9000 unless given) and keeps what it is sent in a folder (the second argument,
 * "uploads" unless given). An object PUT (path-style, /bucket/key) is stored under its path and
 * answered with its MD5 as ETag, as S3 does; a POST (a support request) is stored as a numbered file.
 */
public class UploadReceiverStandIn
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        Path folder = Paths.get(args.length > 1 ? args[1] : "uploads").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AtomicInteger posts = new AtomicInteger();
        server.createContext("/", exchange -> {
            try (exchange)
            {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String method = exchange.getRequestMethod();
                Path file = "PUT".equals(method) ? folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize()
                    : folder.resolve("post-" + posts.incrementAndGet());
                // Any method other than PUT and POST, GET included, gets 400 here, unlike S3,
                // which returns a stored object on GET. No signature or credential is checked
                // either, whereas S3 refuses unsigned writes to a bucket that does not allow them.
                if (!file.startsWith(folder) || !("PUT".equals(method) || "POST".equals(method)))
                {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                exchange.sendResponseHeaders(200, -1);
                System.out.println(method + " " + exchange.getRequestURI() + " (" + body.length + " bytes) -> " + file);
            }
        });
        server.start();
        System.out.println("Upload receiver on 127.0.0.1:" + port + ", keeping uploads in " + folder);
    }

    private static String md5(byte[] body) throws IOException
    {
        try
        {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }
}
