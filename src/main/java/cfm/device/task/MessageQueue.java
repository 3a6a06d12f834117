package cfm.device.task;

import cfm.message.Message;
import cfm.portal.MessageListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the messages a link delivers until they are polled. When full, the oldest message is
 * dropped to make room.
 */
public class MessageQueue implements MessageListener {

    private final LinkedBlockingQueue<Message> queue;

    public MessageQueue() {
        this(Integer.MAX_VALUE);
    }

    public MessageQueue(int capacity) {
        queue = new LinkedBlockingQueue<Message>(capacity);
    }

    @Override
    public void recieveLinkMessage(Message message) {
        while (!queue.offer(message)) {
            queue.poll();
        }
    }

    /** The oldest message, or null at once if there is none. */
    public Message poll() {
        return queue.poll();
    }

    /** The oldest message, waiting up to ms milliseconds for one; null if none came. */
    public Message poll(int ms) throws InterruptedException {
        return queue.poll(ms, TimeUnit.MILLISECONDS);
    }

    public void clear() {
        queue.clear();
    }
}
