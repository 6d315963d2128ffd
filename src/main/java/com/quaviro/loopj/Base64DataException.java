/*
 * Checked IOException subtype that only forwards its detail message.
 */
package com.quaviro.loopj;

import java.io.IOException;

public class Base64DataException extends IOException {
    public Base64DataException(String detailMessage) {
        super(detailMessage);
    }
}
