// Stand-in for the pjsua2 engine's LogWriter.
package org.pjsip.pjsua2;

public abstract class LogWriter {
    public abstract void write(LogEntry entry);
}
