/*
 * Maps Bluetooth GATT service and characteristic UUID strings to readable names. A static
 * initializer fills one map when the class is first used, mixing standard Bluetooth base UUIDs, a
 * literal key and the app's own UUID constants. lookup is the only way to read the map. The
 * package-private fields let other classes in the package use the same UUID strings.
 */
package de.prinonex.tuningapp;

import java.util.HashMap;

/**
 * All members are static, so the class is used without creating instances.
 */
public class PrinoNexGattAttributes {

    /**
     * Private member variables.
     */
    private static HashMap<String, String> attributes = new HashMap<String, String>();

    /**
     * Members for use in fragments or other classes.
     */
    static String ENGINE_SPEED = "9bda1028-e0aa-4d20-a5f0-fc001977c6f3",
                  TIME_ELAPSED = "4ee64b52-94f4-4877-aa78-013d8fcc827a",
                  TUNING_BOOST = "79c417c0-ab36-4140-a8e5-22d7434e29a3",
                  TUNING_RAIL = "54ad2675-7384-43ac-b9e3-cc74d1e6ed7e",
                  TUNING_STRENGTH = "f1b41cde-dbf5-4acf-8679-ecb8b4dca6fe";
    /**
     * Private members for us to use for findings.
     */
    private static String TUNING_ON_OFF = "e6eed1d6-0226-44d8-aa48-6d5687fc8442",
            TIMER_ON_OFF = "04d3c44d-925b-4ea6-a656-0a2e48dca486",
            TIMER_SET_TIME = "bebccec0-d145-4742-8a8e-e7f90eaad1db";
    /**
     * These fields are not final. The map captures their values when the initializer runs, so
     * reassigning a field later changes what callers read from it but not the keys stored in the
     * map.
     */
    static String PEDAL_DATA_SERVICE = "d22ada1e-424b-4cf8-8641-5161b4572531",
            IN_PEDAL_PERCENTAGE = "a148bb16-1a9b-4d20-acae-6e279e66dc15",
            OUT_PEDAL_PERCENTAGE = "318de482-a062-4fdc-8b4d-ccea550bb00b",
            GP_REMOTE_CONTROL_SERVICE = "7361be60-95c5-408f-85ec-a0bc5b737e11",
            GP_LEVEL = "fc474a23-2162-47ed-874c-fb094bdfdc9d",
            GP_LIMIT_PERCENTAGE = "b086e9cf-7562-45bd-87a1-6e04d9040a1b",
            GP_CUSTOM_CURVE = "0f5df346-2f66-4d86-a7ae-452f9a6f04fe",
            GP_SECURITY_SERVICE = "30031078-47e5-46e0-b03a-0af9c1ec215a",
            GP_PASSWORD = "59eaf82f-0811-4885-ae22-f8588f20fbf9",
            GP_SET_PASSWORD = "2ccef72c-dc07-4c92-8f11-7c8977b94b55",
            GP_PASSWORD_VALID = "987a99c2-00ca-4b22-8edc-39061a03e99e";

    /**
     * Build static hashmap for human readable UUIDs.
     */
    static {
        // Sample Services.
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        // The key is this literal text rather than a UUID, so only a lookup with exactly that
        // string returns the name.
        attributes.put("ENGINE_DATA_SERVICE", "Engine Data Service");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");

        // Prinonex Characteristics.
        attributes.put(ENGINE_SPEED, "Engine Speed");
        attributes.put(TIME_ELAPSED, "Time Elapsed");

        // Mode Characteristics.
        attributes.put(TUNING_BOOST, "Tuning Boost");
        attributes.put(TUNING_RAIL, "Tuning Rail");
        attributes.put(TUNING_STRENGTH, "Tuning Strength");
        // The three private UUIDs from here on cannot be read outside this class, so a caller can
        // only get their names by passing the matching string to lookup.
        attributes.put(TUNING_ON_OFF, "Tuning On Off");
        attributes.put(TIMER_ON_OFF, "Timer On Off");
        attributes.put(TIMER_SET_TIME, "Timer SetTime");

        // Pedal configuration characteristics.
        attributes.put(PEDAL_DATA_SERVICE, "Pedal Data Service");
        // In and out pedal percentages share the pedal data service section; each is its own
        // characteristic key.
        attributes.put(IN_PEDAL_PERCENTAGE, "In Pedal Percentage");
        attributes.put(OUT_PEDAL_PERCENTAGE, "Out Pedal Percentage");
        attributes.put(GP_REMOTE_CONTROL_SERVICE, "Pedal Remote Control Service");
        attributes.put(GP_LEVEL, "Pedal Level");
        attributes.put(GP_LIMIT_PERCENTAGE, "Pedal Limit Percentage");
        attributes.put(GP_SECURITY_SERVICE, "Pedal Security Service");
        attributes.put(GP_PASSWORD, "Pedal Password");
        attributes.put(GP_SET_PASSWORD, "Set Pedal Password");
        attributes.put(GP_PASSWORD_VALID, "Pedal Password Valid");
    }

    /**
     * Static accessors for information from the hashmap.
     *
     * @param uuid UUID to look up
     * @param defaultName name returned if the UUID is unknown
     * @return Human readable name of the UUID, or defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        // HashMap keys match by exact string equality, so an upper-case or otherwise formatted
        // UUID misses. A null uuid also finds nothing, since no null key is stored.
        String name = attributes.get(uuid);
        // The default is returned only when no entry exists; stored names are never null.
        return name == null ? defaultName : name;
    }
}
