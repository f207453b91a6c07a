/*
 * Adapts a servlet HttpServletResponse to ResponseHandler, passing headers, cookies, status and
 * redirects through and streaming files into its output stream. Buffering is judged by comparing
 * the servlet buffer size with 1024 bytes, and statusCode remembers the last code given to
 * setStatusCode so setStatusMessage can pair a message with it.
 */
package NorriTor;

import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

class HttpResponseWrapper implements ResponseHandler {
    private HttpServletResponse response;
    private static int BUFFER_SIZE = 1024;

    private int statusCode = HttpServletResponse.SC_OK;
    private String statusMessage = "OK";

    public HttpResponseWrapper(HttpServletResponse response) {
        this.response = response;
    }

    HttpServletResponse getResponse() {
        return response;
    }


    public void addHeader(String name,
                          String value) {
        response.addHeader(name, value);
    }


    public void flush() {
    }


    public void setStatus(int statusCode,
                          String statusMessage) {
        response.setStatus(statusCode, statusMessage);
    }

    public void addCookie(String name,
                          String value) {
        response.addCookie(new Cookie(name, value));
    }

    public boolean isBuffered() {
        // Buffered means a buffer larger than 1024 bytes, so a buffer of exactly 1024 counts as
        // unbuffered.
        return response.getBufferSize() > BUFFER_SIZE;
    }


    public String getLocation() {
        //not supported
        return null;
    }


    /**
     * Turning buffering on sets 4096 bytes, above the threshold, and turning it off sets 1024,
     * which isBuffered reads as off; the servlet API rejects size changes once content has been
     * written.
     */
    public void setBuffered(boolean buffered) {
        if (buffered && !isBuffered())
            response.setBufferSize(BUFFER_SIZE * 4);
        if (!buffered && isBuffered())
            response.setBufferSize(BUFFER_SIZE);
    }

    /**
     * Sends a 302 with a Location header and asks the client to close the connection; no body is
     * written.
     */
    public void redirect(String redirectLocation) throws IOException {
        response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        response.setHeader("Location", redirectLocation);
        response.setHeader("Connection", "close");
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        response.setStatus(statusCode);
    }

    /**
     * Reads the status from the servlet response, so it reflects codes set through setStatus and
     * redirect as well as setStatusCode.
     */
    public int getStatusCode() {
        return response.getStatus();
    }

    public void setStatusMessage(String statusMessage) {
        // Uses the code last passed to setStatusCode, which is 200 until then; codes set by
        // setStatus or redirect are not remembered here.
        response.setStatus(this.statusCode, statusMessage);
    }

    public void sendFile(String path) throws IOException {
        int len = 0 ;
        byte[] bytes = new byte[4086];
        FileInputStream fis = new FileInputStream(path);
        try {
            // Copies up to 4086 bytes per read until end of file; the finally closes the file even
            // if a write to the response throws.
            while ((len = fis.read(bytes)) > 0) {
                response.getOutputStream().write(bytes, 0, len);
            }
        } finally {
            fis.close();
        }
    }
}
