// Stand-in for TAVSticker's StickerInitializationException (com.tencent.tavsticker, not served).
package com.tencent.tavsticker.exception;

public class StickerInitializationException extends Exception {

    public StickerInitializationException(String message) {
        super(message);
    }
}
