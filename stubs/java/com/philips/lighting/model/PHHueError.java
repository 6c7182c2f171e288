// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: an error the bridge returned.
package com.philips.lighting.model;

public class PHHueError {
    private final int code;
    private final String message;

    public PHHueError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
