/*
 * Checks that BrokerMessageChannel exchanges objects with another member of the same JGroups
 * cluster. The second member uses the same jgroups.xml stack and joins the cluster named after the
 * configuration file's absolute path, then queues every object it receives. The test waits until
 * both members see each other, then checks a CheckConnection going out, a listener receiving a
 * CheckConnectionResult while a string with no listener is skipped, and a StartRecording arriving
 * with its settings intact.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.junit.Test;

import project.commands.CheckConnection;
import project.commands.CheckConnectionResult;
import project.commands.StartRecording;
import project.configXml.LicenseServer;
import project.configXml.Receiver;
import project.configXml.Recording;

/**
 * A second member of the cluster of one broker.xml, on the same stack, talks to
 * BrokerMessageChannel.
 */
public class BrokerMessageChannelTest {

    @Test
    public void exchangesCheckConnectionAndRecording() throws Exception {
        File config = new File("target/broker-channel-test.xml");
        BlockingQueue<Object> atOther = new LinkedBlockingQueue<>();
        BlockingQueue<CheckConnectionResult> results = new LinkedBlockingQueue<>();
        // Both members must use the same protocol stack to form one cluster.
        try (JChannel other = new JChannel(BrokerMessageChannel.class.getResourceAsStream("jgroups.xml"))) {
            other.setReceiver(new ReceiverAdapter() {
                @Override
                public void receive(Message msg) {
                    atOther.add(msg.getObject());
                }
            });
            // The other member then queues only messages from the channel under test.
            other.setDiscardOwnMessages(true);
            // The cluster name is built from the configuration's absolute path, so only channels
            // for the same broker.xml meet.
            other.connect("OpenLM Broker Configuration: " + config.getAbsolutePath());

            BrokerMessageChannel channel = BrokerMessageChannel.getInstance(config)
                    .addMessageListener(CheckConnectionResult.class, results::add);
            // Joining is asynchronous; the test polls up to about ten seconds for a view of two
            // members.
            for (int i = 0; i < 100 && other.getView().size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, other.getView().size());

            channel.send(new CheckConnection(new Receiver("core1", "7016", true)));
            CheckConnection check = (CheckConnection) atOther.poll(10, TimeUnit.SECONDS);
            assertNotNull(check);
            // The receiver arrives intact; its host-port string joins host and port with an
            // underscore.
            assertEquals("core1_7016", check.data.getHostPortString());

            // Sent first, an object with no registered listener must not stop the result after it
            // from being delivered.
            other.send(new Message(null, "no listener for a string"));
            other.send(new Message(null, new CheckConnectionResult(check.data, CheckConnectionResult.Result.SUCCESS, "ok")));
            CheckConnectionResult result = results.poll(10, TimeUnit.SECONDS);
            assertNotNull(result);
            assertEquals(CheckConnectionResult.Result.SUCCESS, result.result);
            assertEquals("ok", result.text);

            LicenseServer server = new LicenseServer("localhost");
            Recording recording = new Recording(new ArrayList<>(Collections.singletonList(server)));
            recording.setPorts(Map.of("srv1", Set.of("27000")));
            recording.setRecordingMinutes(1.5f);
            channel.send(new StartRecording(recording));
            StartRecording start = (StartRecording) atOther.poll(10, TimeUnit.SECONDS);
            assertNotNull(start);
            // 1.5 minutes equal 90000 milliseconds, so the recording length must survive the
            // transfer as milliseconds.
            assertEquals(90000, start.getConfig().getRecordingMs());
            assertEquals(Set.of("27000"), start.getConfig().getPorts().get("srv1"));
        }
    }
}
