// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: a bridge answer that could not be read.
package com.philips.lighting.model;

public class PHHueParsingError extends PHHueError {
    public PHHueParsingError(String message) {
        super(0, message);
    }
}
