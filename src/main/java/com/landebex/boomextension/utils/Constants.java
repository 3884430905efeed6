/*
 * Holds the private key appended to each request's signature string before MD5 hashing.
 */
package com.landebex.boomextension.utils;

public class Constants {

    public static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";

}
