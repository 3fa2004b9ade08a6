package com.adventnet.iam.xss;

import org.owasp.encoder.Encode;

/**
 * Stand-in for the identity framework's XSS encoder: encodeHTML escapes text for HTML output. It
 * hands on to the OWASP Java Encoder (org.owasp.encoder.Encode.forHtml).
 */
public final class IAMEncoder
{
    private IAMEncoder()
    {
    }

    public static String encodeHTML(String text)
    {
        return Encode.forHtml(text);
    }
}
