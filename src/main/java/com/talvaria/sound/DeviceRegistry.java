/*
 * Keeps an ordered list of device class names, seeded with the Java Sound class and then the Sun
 * audio class, plus a list of disabled names. nextDevice walks the list in order and reflectively
 * creates the first name that is not disabled and loads. disableDevice and the -nojs and -nosun
 * arguments add names to the disabled list, so later calls skip them. The -nosound argument only
 * sets noSound.
 */
package com.talvaria.sound;

import java.util.Enumeration;
import java.util.Vector;

public class DeviceRegistry {
    // flag to turn off sound
    boolean noSound = false;
    static final String SUN_AUDIO_CLASS =
            "com.talvaria.sound.device.SunAudioDevice";
    static final String JAVA_SOUND_CLASS =
            "com.talvaria.sound.device.JavaSoundDevice";

    Vector deviceClasses;
    Vector disabledClasses;

    {
        deviceClasses = new Vector();
        disabledClasses = new Vector();
        deviceClasses.addElement(JAVA_SOUND_CLASS);
        deviceClasses.addElement(SUN_AUDIO_CLASS);
    }

    public DeviceRegistry() {
    }

    // add a class to the class list
    public void addDevice(String className) {
        deviceClasses.addElement(className);
    }

    //instantiate class from classname
    static SoundDevice instantiate(String className) {
        SoundDevice device = null;
        try {
            System.out.println(className);
            Class clazz = Class.forName(className);
            device = (SoundDevice) clazz.newInstance();
        } catch (Exception ex) {
            // Class-not-found, instantiation, access and cast failures all become null, so
            // nextDevice moves on to the next name.
            return null;
        }
        return device;
    }

    // try to create named class
    protected SoundDevice createNamed(String className) {

        SoundDevice device = null;

        if (disabledClasses.contains(className)) {
            System.out.println("disabled: " + className);
            return null;
        }
        try {
            device = instantiate(className);
        } catch (Error err) {
            System.out.println("failed: " + className + " reason:" +
                    err.toString());
        }

        return device;
    }


    // create the next device in the list
    public SoundDevice nextDevice() {
        SoundDevice device = null;
        Enumeration e = deviceClasses.elements();
        // List order is preference order, so names from addDevice are tried after the two
        // built-ins; the result is null when every name is disabled or fails.
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            String className = o.toString();
            device = createNamed(className);
            if (device != null)
                break;
        }
        return device;
    }

    public void disableDevice(SoundDevice device) {
        String className = device.getClass().getName();
        System.out.print(className);
        disabledClasses.addElement(className);
    }

    public void parseArgs(String args[]) {
        if (args == null) return;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-nosound"))
                noSound = true;
            if (arg.equals("-nojs"))
                disabledClasses.addElement(JAVA_SOUND_CLASS);
            if (arg.equals("-nosun"))
                disabledClasses.addElement(SUN_AUDIO_CLASS);
        }
    }
}
