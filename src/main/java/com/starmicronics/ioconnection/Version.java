package com.starmicronics.ioconnection;

/**
 * This class only has a main method that prints out the library's current version.
 * 
 */
public final class Version {

    public static void main(String[] args) {
        // The version text is fixed here and is not read from the jar.
        System.out.println("com.starmicronics.ioconnection - version 1.3.1.0");
    }

}
