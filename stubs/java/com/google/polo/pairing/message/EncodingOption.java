// Stand-in for the pairing library's secret encoding option (type and symbol length).
package com.google.polo.pairing.message;

public class EncodingOption {
    public enum EncodingType {
        ENCODING_UNKNOWN, ENCODING_ALPHANUMERIC, ENCODING_NUMERIC, ENCODING_HEXADECIMAL, ENCODING_QRCODE
    }

    private final EncodingType type;
    private final int symbolLength;

    public EncodingOption(EncodingType type, int symbolLength) {
        this.type = type;
        this.symbolLength = symbolLength;
    }

    public EncodingType getType() {
        return type;
    }

    public int getSymbolLength() {
        return symbolLength;
    }
}
