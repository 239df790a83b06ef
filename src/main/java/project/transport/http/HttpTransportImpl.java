/*
 * Sends XML messages to the receiver URL over HTTP POST and returns the response body, optionally
 * gzip-compressing both directions, and queues multipart file uploads that run in the background.
 * send opens a fresh HttpURLConnection, parks it in a thread-local so the no-argument
 * handleResponse can read the status and body on the same thread, and always disconnects and
 * clears it afterwards. Uploads go through Apache HttpClient on a single worker thread and return
 * nothing to the caller; their failures, like a non-200 status on send, show only through the
 * shared failure counter and the log.
 */
package project.transport.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.transform.TransformerException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DecompressingHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

import project.configXml.Receiver;
import project.transport.FailureCounter;
import project.transport.OpenLmTransport;
import project.transport.OpenLmTransportException;

/**
 * HttpTransportImpl implements the HTTP communication of the transport.
 */
public class HttpTransportImpl extends OpenLmTransport {

    private static Logger logger = Logger.getLogger(HttpTransportImpl.class.getName());

    /**
     * One slot per calling thread, so concurrent send calls on one instance never see each other's
     * connection; it holds a value only between the set and the remove in send.
     */
    ThreadLocal<HttpURLConnection> connections = new ThreadLocal<HttpURLConnection>();

    /**
     * A single worker runs uploads one at a time in submission order, apart from the calling
     * thread.
     */
    ExecutorService multipartUploadExecutor = Executors.newFixedThreadPool(1);

    /**
     * Incremented only for a non-200 status from send and for any upload exception; I/O errors
     * during send are thrown without counting.
     */
    FailureCounter failureCounter;
    public HttpTransportImpl(Receiver receiver, FailureCounter failureCounter) throws IOException {
            super(receiver);
            this.failureCounter = failureCounter;
    }

    /**
     * A new connection per message; the receiver's timeout is in seconds, e.g. 30 becomes 30000 ms
     * for both connecting and reading, and 0 means waiting without limit.
     */
    private HttpURLConnection prepareConnection(Receiver receiver) throws IOException {
        URL receiverUrl = new URL(receiver.getReceiverUrl());
        HttpURLConnection connection = (HttpURLConnection) receiverUrl.openConnection();
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setReadTimeout(receiver.getSendingTimeOut() * 1000);
        connection.setConnectTimeout(receiver.getSendingTimeOut() * 1000);
        return connection;
    }
    /**
     * method to send ULM message to receiver and return its response
     *
     * @param message the message
     * @return String contains response
     * @throws OpenLmTransportException
     */
    @Override
    public String send(String message) throws OpenLmTransportException {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Sending message [%s] to receiver [%s]", message, receiver.getReceiverUrl()));
        }

        HttpURLConnection connection = null;
        try {
            connection = prepareConnection(receiver);
            // Stored before the request is written because handleResponse() takes the connection
            // from this slot rather than from a parameter.
            connections.set(connection);
            sendRequest(connection, message);
            return handleResponse();
        } catch (IOException e) {
            throw new OpenLmTransportException("Communication failure (" + receiver.getReceiverUrl() + ")" +
                    e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared even on failure so a pooled thread does not carry a stale connection into
            // its next call.
            connections.remove();
        }

    }

    @Override
    public String sendMultipart(String message, File file, String taskId) throws OpenLmTransportException {
        // The upload is only queued; the empty string comes back before it runs, so its result
        // never reaches the caller.
        sendMultipartRequest(receiver.getReceiverUrl(), message, file, taskId);

        return "";
    }

    String handleResponse() throws OpenLmTransportException {
        try {
            HttpURLConnection connection = connections.get();
            int retCode = connection.getResponseCode();
            logger.info("Return code: " + retCode);
            // Only exactly 200 is accepted; a 204, for example, is counted as a failure and
            // thrown.
            if (retCode != 200) {
                failureCounter.failed();
                throw new OpenLmTransportException("HTTP Status code: " + retCode);
            }
            return handleResponse(connection);
        } catch (IOException e) {
            throw new OpenLmTransportException("Communication failure", e);
        }
    }

    void sendRequest(HttpURLConnection connection, String xml) throws IOException {
        DataOutputStream output = null;

        final boolean compressed = receiver.isCompressed();
        // send data
        try {
            // Method and headers are set before getOutputStream, which connects; HttpURLConnection
            // rejects header changes after that.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=ISO-8859-1");

            if (compressed) {  // compressed data
                connection.setRequestProperty("Content-Encoding", "gzip");
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }

            OutputStream out = connection.getOutputStream();

            if (compressed) {   // compressed data
                out = new GZIPOutputStream(out);
            }

            output = new DataOutputStream(out);
            // writeBytes keeps only the low byte of each char, which fits the ISO-8859-1 content
            // type; characters above U+00FF lose their high byte.
            output.writeBytes(xml);

            if (logger.isTraceEnabled())
                logger.trace("data put to DataOutputStream is " + xml);

            output.flush();
        } finally {
            if (output != null) {
                try {
                    // Closing the DataOutputStream also closes the gzip stream, which writes the
                    // gzip trailer; without it a compressed body would be incomplete.
                    output.close();
                } catch (IOException ex) {
                    logger.error(" closing output stream failed ", ex);
                }
            }
        }
    }

    void sendMultipartRequest(final String url, final String xml, final File file, final String taskId) {

        multipartUploadExecutor.execute(new Runnable() {

            @Override
            public void run() {

                // Every exception is caught here so a failed upload is logged and counted rather
                // than escaping to the executor.
                try {
                    sendImpl();

                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    failureCounter.failed();
                }
            }

            private void sendImpl() throws TransformerException, IOException {
                final HttpPost post = new HttpPost(url);

                try {
                    logger.debug(String.format("handle taskid [%s] start sending file [%s] to url [%s]", taskId, file.getAbsoluteFile(), url));
                    // The XML goes in a "message" part and the file in a "file" part; task_id is
                    // added as a header field of the file part, not as a separate form field.
                    MultipartEntity multipartEntity = new MultipartEntity();

                    StringBody contentBody = new StringBody(xml);
                    multipartEntity.addPart("message", contentBody);

                    FileBody fileBody = new FileBody(file);

                    FormBodyPart formBodyPart = new FormBodyPart("file", fileBody);

                    formBodyPart.addField("task_id", taskId);

                    multipartEntity.addPart(formBodyPart);

                    boolean compressed = receiver.isCompressed();
                    compressed = false;

                    // compressed data
                    if (compressed) {
                        post.setEntity(new GzipDecompressingEntity(multipartEntity));
                    } else {
                        post.setEntity(multipartEntity);
                    }

                    // A new client per upload; its connection is released in the finally block.
                    HttpClient client = new DefaultHttpClient();

                    // compressed data
                    if (compressed) {
                        client = new DecompressingHttpClient(client);
                        post.setHeader("Content-Encoding", "gzip");
                        post.setHeader("Accept-Encoding", "gzip");
                    }

                    final HttpResponse response = client.execute(post);
                    // A non-200 status becomes an IOException so run counts it as a failure.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new IOException("HTTP Status code: " + response.getStatusLine().getStatusCode());
                    }
                } finally {
                    logger.debug(String.format("taskid [%s] - finished sending file [%s] to url [%s]",
                            taskId, file.getAbsoluteFile(), url));
                    post.releaseConnection();
                    // The file is deleted whether or not the upload succeeded; if deletion fails,
                    // the IOException thrown from finally replaces any earlier upload error.
                    if (file.exists()) {
                        boolean isDeleted = file.delete();
                        if (isDeleted) {
                            logger.info("Temporary file deleted after fetch: " + file.getAbsolutePath());
                        } else {
                            throw new IOException("Failed to delete " + file.getAbsolutePath());
                        }
                    }
                }
            }
        });


    }

    String handleResponse(HttpURLConnection connection) throws IOException, OpenLmTransportException {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            String encoding = connection.getContentEncoding();
            InputStream is = connection.getInputStream();
            // handle compressed data
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
            // InputStreamReader here uses the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            // read the response
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line terminators, so "<ULM>\n<MESSAGE/>\n</ULM>" comes back as
                // "<ULM><MESSAGE/></ULM>", which keeps exact comparisons such as
                // isValidPingResponse independent of line breaks.
                sb.append(line);
            }
            return sb.toString();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    logger.error(" closing buffer reader failed ", ex);
                }
            }
        }
    }

    /**
     * Queues one upload for a receiver with compression on and returns; the executor's worker
     * thread carries the upload on after main ends.
     */
    public static void main(String[] args) throws Exception {
        Receiver receiver = new Receiver();
        receiver.setCompressed(true);
        HttpTransportImpl transport = new HttpTransportImpl(receiver, new FailureCounter());
        transport.sendMultipart("<MESSAGE type=\"BrokerCommandsList\" serverName=\"DEV-HOST\" port=\"27000\" serverId=\"1\"><COMMAND id=\"1\" name=\"fetch_file\" key=\"1\" vendor=\"\" requestTime=\"13/09/2010 07:31:32\" commandData=\"C:\\Users\\user\\Documents\\testUpload.txt\"/></MESSAGE>", new File("D:\\Work\\OpenLM\\Broker_183a\\saas.xml"), "TASK_ID");

    }
}
