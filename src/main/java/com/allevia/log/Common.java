/*
 * Renders a throwable's full stack trace, causes included, as one string, for example for use as
 * log details.
 */
package com.allevia.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Common {
    private Common() {
    }

    public static String convertStackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
