// Stand-in for the Weibo SDK's DialogError: the authorize dialog could not be shown or loaded.
package com.weibo.net;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
