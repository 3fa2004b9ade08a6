/*
 * Prints a message as one line on standard output.
 */
package com.zoho.columnardb.controller.util;

/**
 * Startup messages for the operator's console.
 */
public class ConsoleOut {

    public static void println(String msg) {
        System.out.println(msg);
    }
}
