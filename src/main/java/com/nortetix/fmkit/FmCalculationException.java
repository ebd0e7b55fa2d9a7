package com.nortetix.fmkit;

/**
 * FileMaker refused a calculation, SQL query or other evaluation with the given error code.
 */
public class FmCalculationException extends FMException {
    public FmCalculationException(short errorCode) {
        super(errorCode);
    }
}
