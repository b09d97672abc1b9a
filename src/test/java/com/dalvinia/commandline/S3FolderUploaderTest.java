/*
 * Checks that S3FolderUploader puts every file under a folder to an S3 endpoint under the given
 * key prefix, keeps subfolder paths, and reports progress as a percentage after each file.
 * S3FileUploader is then checked to send a single file. A local HTTP server answers the uploads:
 * its address goes into the endpoint system property, and it logs each request as method, path and
 * body.
 */
package com.dalvinia.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.auth.BasicAWSCredentials;
import com.sun.net.httpserver.HttpServer;

class S3FolderUploaderTest
{
    @Test
    void uploadsEveryFileUnderThePrefixAndReportsProgress(@TempDir Path dir) throws Exception
    {
        Files.writeString(dir.resolve("index.html"), "<html/>");
        Files.createDirectories(dir.resolve("img"));
        Files.writeString(dir.resolve("img/a.png"), "png");

        List<String> puts = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            puts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + new String(body));
            try
            {
                // S3 answers a PUT with the MD5 of the content as ETag; the SDK checks it.
                exchange.getResponseHeaders().add("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
            }
            catch (Exception e)
            {
                // MessageDigest throws a checked exception that the handler lambda cannot pass on,
                // so it is wrapped.
                throw new IllegalStateException(e);
            }
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The endpoint is set as a system property before any uploader is created and is cleared
        // in finally.
        System.setProperty(S3FileUploader.ENDPOINT_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try
        {
            List<Integer> progress = new ArrayList<Integer>();
            // Bucket "bucket", prefix "results/run1". The paths below show the bucket as the first
            // path segment, followed by the prefix and the file's path relative to the folder.
            S3FolderUploader uploader = new S3FolderUploader(new BasicAWSCredentials("k", "s"), "bucket", "results/run1", dir.toFile());
            uploader.addListener(progress::add);
            uploader.execute();

            // The log is sorted because the test does not rely on the order in which files are
            // uploaded.
            puts.sort(null);
            assertEquals(List.of("PUT /bucket/results/run1/img/a.png png", "PUT /bucket/results/run1/index.html <html/>"), puts);
            // Two files give 50 after the first upload and 100 after the second.
            assertEquals(List.of(50, 100), progress);

            new S3FileUploader(new BasicAWSCredentials("k", "s"), "bucket", "one.wpt", new File(dir.toFile(), "index.html")).execute();
            // The single-file upload adds exactly one request to the log.
            assertEquals(3, puts.size());
        }
        finally
        {
            System.clearProperty(S3FileUploader.ENDPOINT_PROPERTY);
            server.stop(0);
        }
    }
}
