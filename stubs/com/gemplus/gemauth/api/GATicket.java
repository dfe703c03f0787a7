/*
 * Stand-in for the GemAuth single sign-on client, which is a sign-in service and not part of
 * this project. Its state is the text file named by the system property gemauth.file: the first
 * line is the current ticket (may be empty), the second the last error code (missing: 0). The
 * file is read afresh on every call. Without the property or the file the constructor fails, as
 * it does when GemAuth is not running.
 */
package com.gemplus.gemauth.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class GATicket {

    private final File file;

    public GATicket() {
        String name = System.getProperty("gemauth.file");
        if (name == null || !new File(name).isFile()) {
            throw new IllegalStateException("GemAuth is not running (gemauth.file: " + name + ")");
        }
        file = new File(name);
    }

    public String getTicket() {
        return line(0);
    }

    public String getTicketNoAuth() {
        return line(0);
    }

    public long getLastError() {
        String error = line(1);
        return (error == null || error.trim().length() == 0) ? 0 : Long.parseLong(error.trim());
    }

    /** The given line of the file, or null when the file or the line is missing. */
    private String line(int index) {
        try {
            List lines = Files.readAllLines(file.toPath());
            return index < lines.size() ? (String) lines.get(index) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
