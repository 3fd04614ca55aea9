/*
 * Checked exception that the processors and selectors throw. It carries either a message, such as
 * for an unsupported file type, or a wrapped cause, such as a Tika IOException; every constructor
 * passes straight to Exception.
 */
package com.landabex.bezeq.cloud.library.fileprocessors;

public class FileProcessorException extends Exception {
    private static final long serialVersionUID = -2734074215477652591L;

    public FileProcessorException() {
        super();
    }

    public FileProcessorException(String message, Throwable cause,
                                  boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public FileProcessorException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileProcessorException(String message) {
        super(message);
    }

    public FileProcessorException(Throwable cause) {
        super(cause);
    }

}
