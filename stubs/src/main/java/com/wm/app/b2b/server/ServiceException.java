// Stand-in for the host server's service failure.
package com.wm.app.b2b.server;

import com.wm.data.IData;

public class ServiceException extends Exception {
    private IData errorDetails;

    public ServiceException() {
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public void setErrorDetails(IData errorDetails) {
        this.errorDetails = errorDetails;
    }
}
