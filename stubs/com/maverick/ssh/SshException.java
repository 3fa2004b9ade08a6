package com.maverick.ssh;

/**
 * Stand-in for the SSH library's failure type. The code tests for it (instanceof) to mark a table
 * sync as worth retrying; the file copy over SSH/SCP throws it for its failures.
 */
public class SshException extends Exception
{
    public SshException(String message)
    {
        super(message);
    }

    public SshException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
