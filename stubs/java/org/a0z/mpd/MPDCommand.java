/*
 * Stand-in for the MPD client library: one command line of MPD's text protocol.
 */
package org.a0z.mpd;

public class MPDCommand {

    private final String command;
    private final String[] args;

    public MPDCommand(String command, String... args) {
        this.command = command;
        this.args = args;
    }

    /** The line as sent: the command, then each argument quoted with " and \ escaped. */
    public String toLine() {
        StringBuilder sb = new StringBuilder(command);
        for (String arg : args) {
            sb.append(" \"").append(arg.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toLine();
    }
}
