package hob.ssl.example;

import crypto.ssl.HSISTR;
import crypto.ssl.hsslcsoc;
import crypto.ssl.hssldpro;
import crypto.ssl.hsslssoc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The library's example: loads a server and a client security unit from files, runs an echo
 * server with hsslssoc on a free loopback port and sends one line through it with hsslcsoc.
 * <p>
 * Usage: java -cp target/classes hob.ssl.example.Tls_echo_example [folder [password [text]]]
 * <br>The folder holds server.cfg, server.cdb, client.cfg and client.cdb, all protected with the
 * one password (the samples folder of the repository: "sample").
 */
public class Tls_echo_example {

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "samples");
        String pwd = args.length > 1 ? args[1] : "sample";
        String text = args.length > 2 ? args[2] : "Hello over TLS";
        System.out.println("echoed: " + m_echo(dir, pwd, text));
    }

    /** Runs the echo server and client once and returns what came back. */
    public static String m_echo(Path dir, String pwd, String text) throws Exception {
        hssldpro server = new hssldpro(m_unit(dir, "server", 0, pwd));
        hssldpro client = new hssldpro(m_unit(dir, "client", 1, pwd));
        try (hsslssoc listener = new hsslssoc(server, 0, 5, InetAddress.getLoopbackAddress())) {
            Thread echo = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] b = new byte[1024];
                    for (int n; (n = in.read(b, 0, b.length)) > 0; )
                        out.write(b, 0, n);
                } catch (IOException e) {
                    System.err.println("echo server: " + e.getMessage());
                }
            });
            echo.start();
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            byte[] back = new byte[data.length];
            try (hsslcsoc c = new hsslcsoc(client, "127.0.0.1", listener.getLocalPort())) {
                c.getOutputStream().write(data);
                InputStream in = c.getInputStream();
                for (int n = 0, r; n < back.length && (r = in.read(back, n, back.length - n)) > 0; n += r)
                    ;
            }
            echo.join();
            return new String(back, StandardCharsets.UTF_8);
        }
    }

    /** The startup parameters of one side: name.cfg and name.cdb with the one password. */
    static HSISTR m_unit(Path dir, String name, int entity, String pwd) throws IOException {
        HSISTR s = new HSISTR();
        s.Entity = entity;
        s.pCfgDataBuf = Files.readAllBytes(dir.resolve(name + ".cfg"));
        s.CfgDataLen = s.pCfgDataBuf.length;
        s.pCertDataBuf = Files.readAllBytes(dir.resolve(name + ".cdb"));
        s.CertDataLen = s.pCertDataBuf.length;
        s.pCfgPwdBuf = pwd.getBytes(StandardCharsets.UTF_8);
        s.CfgPwdLen = s.pCfgPwdBuf.length;
        s.CertPwdType = -1;                      // the certificates use the configuration password
        return s;
    }
}
