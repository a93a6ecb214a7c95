package com.lanviza.dispatch;

import com.lanviza.messages.Message;

/**
 * Handed in by the app: where the events that leave the SDK go.
 */
public interface Sink {
    void dispatch(Message message);
}
