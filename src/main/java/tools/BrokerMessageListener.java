/*
 * Callback interface that is handed one Serializable message of type T per call.
 */
package tools;

import java.io.Serializable;

public interface BrokerMessageListener<T extends Serializable> {
    void messageReceived(T message);
}
