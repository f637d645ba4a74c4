/*
 * Process-wide mutable statics that the screens read and write instead of passing intent extras.
 * They hold role and screen flags, the device's coordinates and push ids, and the service request
 * being built: category, date, time, chosen coordinates and address notes. Every value starts as
 * false, 0.0 or "" and lasts only as long as the process. Config.CLEAR resets the booking fields,
 * while Config.checkOneSignal and Config.deviceModel fill the push ids and the device model.
 */
package com.midalio.servihogar;

/**
 * State the screens share with each other (they pass values through these statics, not extras).
 */
public class DataModel {

    public static boolean isBackEnabled = true;
    public static boolean isFacebook = false;
    public static boolean isCustomer = false;
    public static boolean isModalOptionsVisible = false;
    public static boolean isMainScreen = false;
    public static boolean isBooking = false;
    public static boolean isPushTest = false;
    public static boolean noWorkers = false;

    public static double lat = 0.0;
    public static double lng = 0.0;

    public static String oneSignalId = "";
    public static String oneSignal_Reg_Id = "";
    public static String deviceModel = "";
    public static String JSON_FOR_SERVICE = "";
    public static String service_id = "";
    public static String service_name = "";
    public static String selectedCategory = "";
    public static String selectedLat = "";
    public static String selectedLng = "";
    public static String selectedTime = "";
    public static String selectedDate = "";
    public static String addressComments = "";
    public static String SECTOR = "";
    public static String SECTOR_NAME = "";
    public static String customTitle = "";
    public static String customDetails = "";
    public static String last_notif_id = "";
}
