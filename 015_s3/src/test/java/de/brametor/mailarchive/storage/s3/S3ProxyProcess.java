/*
 * Starts S3Proxy on a free port of 127.0.0.1. It writes a copy of the example config with the
 * endpoint and data directory replaced, then launches target/s3proxy/s3proxy.jar with the current
 * JVM's java binary, sending all output to s3proxy.log. The constructor polls the port every 200
 * ms until a connection succeeds. If the process exits or 60 seconds pass first, it stops the
 * process and throws. stop destroys the process and waits for it to end.
 */
package de.brametor.mailarchive.storage.s3;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * S3Proxy (copied to target/s3proxy by the build) run with the example s3proxy.conf on a free port
 * of 127.0.0.1, keeping its buckets in the given directory. The s3tool's tests use it too.
 */
public final class S3ProxyProcess {
    public final String endpoint;
    private final Process process;

    public S3ProxyProcess(File exampleConf, File dir) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        endpoint = "http://127.0.0.1:" + port;
        new File(dir, "s3proxy").mkdirs();
        File conf = new File(dir, "s3proxy.conf");
        Files.writeString(conf.toPath(), Files.readString(exampleConf.toPath())
                .replace("http://127.0.0.1:18085", endpoint).replace("/tmp/benno-s3", dir.getPath()));
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                "target/s3proxy/s3proxy.jar", "--properties", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "s3proxy.log")).start();
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            // A successful connect counts as ready, and the probe socket is closed straight away
            // by try-with-resources.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    stop();
                    throw new IllegalStateException("S3Proxy did not start, see " + dir + "/s3proxy.log");
                }
                Thread.sleep(200);
            }
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waiting for exit means the port and the bucket files are no longer in use when stop
        // returns.
        process.waitFor();
    }
}
