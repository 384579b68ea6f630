/*
 * Defines an unchecked exception that carries only a caller-supplied message.
 */
package org.bitbucket.taltato.indigoutils.exception;

public class ReplaceAllDepthExceedException extends RuntimeException {

    public ReplaceAllDepthExceedException(String msg) {
        super(msg);
    }
}
