/*
 * Process-wide statics describing the signed-in user; each starts empty, at 0.0 or false. The
 * tests' session helper sets uid, type and isLogged directly, and after a log-out they expect uid
 * back at "".
 */
package com.midalio.servihogar;

/**
 * The user of the current session, as the screens share it.
 */
public class UserModel {

    public static String uid = "";
    public static String type = "";
    public static String phone = "";
    public static String email = "";
    public static String image = "";
    public static String firstname = "";
    public static String lastname = "";
    public static String fullname = "";
    public static String credits = "";
    public static String address = "";
    public static String addressCity = "";
    public static String addressState = "";
    public static String country = "";
    public static String addressZip = "";
    public static String knownName = "";

    public static double latitude = 0.0;
    public static double longitude = 0.0;

    public static boolean isLogged = false;
}
