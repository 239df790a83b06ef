/*
 * Stand-in for the receiving core server, which can't be had here. A small HTTP server on this
 * machine that takes the broker's messages as HttpTransportImpl sends them, at any path, so at
 * the path of the receiver's URL too:
 *  - a POSTed message (gunzipped when Content-Encoding says gzip) is kept as message-N.xml in the
 *    folder and answered with the success message, gzipped when the request accepts gzip;
 *  - a multipart POST keeps its "file" part as TASKID-FILENAME, TASKID being the part's task_id;
 *  - a body, or an upload's message part, that is not an XML message gets status 400.
 * Start: java stubs/receiver/ReceiverStub.java PORT FOLDER
 */
package receiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class ReceiverStub {
    public static final String SUCCESS = "<ULM><MESSAGE type=\"Success\" /></ULM>";

    private final HttpServer server;
    private final Path folder;
    private final AtomicInteger count = new AtomicInteger();

    public ReceiverStub(int port, Path folder) throws IOException {
        this.folder = Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = in.readAllBytes();
            if (type.startsWith("multipart/form-data")) {
                keepFilePart(body, parameter(type, "boundary", null));
            } else {
                parseXml(new String(body, parameter(type, "charset", "ISO-8859-1")));
                Path file = folder.resolve("message-" + count.incrementAndGet() + ".xml");
                Files.write(file, body);
                System.out.println("received " + file + ": " + new String(body, StandardCharsets.ISO_8859_1));
            }
            answer(exchange, 200, SUCCESS);
        } catch (Exception e) {
            System.out.println("refused: " + e);
            answer(exchange, 400, "<ULM><MESSAGE type=\"Error\">" + e.getMessage() + "</MESSAGE></ULM>");
        }
    }

    /** Throws when the text is not an XML message, which is answered with status 400. */
    private static void parseXml(String text) throws Exception {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    private static String parameter(String contentType, String name, String otherwise) {
        Matcher m = Pattern.compile(name + "=\"?([^;\"\\s]+)").matcher(contentType);
        return m.find() ? m.group(1) : otherwise;
    }

    private void keepFilePart(byte[] body, String boundary) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end >= 0 && part.contains("name=\"message\"")) {
                parseXml(part.substring(end + 4));
            }
            if (end < 0 || !part.contains("name=\"file\"")) {
                continue;
            }
            String headers = part.substring(0, end);
            Matcher task = Pattern.compile("(?im)^task_id:\\s*(\\S+)").matcher(headers);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            String fileName = (task.find() ? task.group(1) : "none") + "-" + (name.find() ? new File(name.group(1)).getName() : "file");
            String content = part.substring(end + 4, part.length() - 2); // the part ends in \r\n
            Path file = folder.resolve(fileName);
            Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
            System.out.println("received file " + file);
            return;
        }
        throw new IOException("no file part");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gzip = accept != null && accept.contains("gzip");
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, 0);
        try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: java stubs/receiver/ReceiverStub.java PORT FOLDER");
            System.exit(1);
        }
        new ReceiverStub(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("receiver stand-in on http://localhost:" + args[0] + "/, keeping messages in " + args[1]);
    }
}
