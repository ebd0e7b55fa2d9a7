package com.nortetix.fmkit.types;

/**
 * A text style held by the host, known here by its token.
 */
public class FMCharacterStyle {
    final long cToken;

    public FMCharacterStyle(long cToken) {
        this.cToken = cToken;
    }
}
