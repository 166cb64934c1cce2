/*
 * A named command of a chain node that executes with the command's value; it is kept in the same
 * command map as a ValueListener.
 */
package com.cylara.acsdk.media;

public interface CommandHandler extends ValueListener {
    void execute(Object data);

    @Override
    default void accept(Object value) {
        execute(value);
    }
}
