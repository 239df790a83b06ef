/*
 * Provides one JGroups channel per broker config path and routes each received Java object to a
 * listener registered for its class. getInstance caches channels by absolute path,
 * addMessageListener fills a registry shared by every channel, and send hands an object to the
 * other members of the cluster.
 */
package tools;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;

public class BrokerMessageChannel {

    private static final Logger logger = Logger.getLogger(BrokerMessageChannel.class);

    private static final Map<String, BrokerMessageChannel> instance = new ConcurrentHashMap<>();

    /**
     * Static, so a listener registered through any channel receives that class's messages from all
     * channels; there is one listener per class, and a later registration replaces the earlier
     * one.
     */
    private static final Map<Class<?>, BrokerMessageListener> listeners = new ConcurrentHashMap<>();

    private final JChannel channel;

    private BrokerMessageChannel(String brokerPath) throws Exception {
        channel = new JChannel(getClass().getResourceAsStream("jgroups.xml"));
        // The cluster name embeds the broker path, so only channels built for the same absolute
        // path join the same cluster.
        channel.connect("OpenLM Broker Configuration: " + brokerPath);
        channel.setDiscardOwnMessages(true);
        channel.setReceiver(new ReceiverAdapter() {

            @Override
            public void viewAccepted(View view) {
                logger.info(view);
            }

            @Override
            public void receive(Message msg) {
                logger.info("Message received from" + msg.getSrc());
                Serializable object = msg.getObject();
                // Lookup is by exact runtime class, so an object whose class is a subclass of a
                // registered type finds no listener.
                BrokerMessageListener listener = listeners.get(object.getClass());
                if(listener != null) {
                    listener.messageReceived(object);
                } else {
                    logger.warn("No listener for " + msg.getObject().getClass().getName());
                }
            }
        });
    }

    public static BrokerMessageChannel getInstance(File config) {
        String brokerPath = config.getAbsolutePath();
        BrokerMessageChannel messageChannel = instance.get(brokerPath);
        if(messageChannel == null) {
            try {
                messageChannel = new BrokerMessageChannel(brokerPath);
                instance.put(brokerPath, messageChannel);
            } catch (Exception e) {
                // Any failure building or connecting the channel surfaces as an unchecked
                // exception and nothing is cached, so a later call tries again.
                throw new RuntimeException(e);
            }

        }

        return messageChannel;
    }

    public <T extends Serializable> BrokerMessageChannel addMessageListener(Class<T> clazz, BrokerMessageListener<T> listener) {
        listeners.put(clazz, listener);
        return this;
    }

    public void send(Serializable obj) throws Exception {
        Message msg = new Message();
        msg.setObject(obj);
        channel.send(msg);
    }
}
