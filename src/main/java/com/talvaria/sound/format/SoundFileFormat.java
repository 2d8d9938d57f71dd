package com.talvaria.sound.format;

import com.talvaria.sound.AudioSource;
import com.talvaria.sound.SoundDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Defines a thing that holds a module or song...
 *
 * Base class for sound file formats; formats are created by file extension.
 */
public abstract class SoundFileFormat implements AudioSource {


        private static Hashtable formats = new Hashtable();

        protected SoundDevice info;


        /**
         * create our format Hashtable
         */
        static {
                formats.put(".xm", "com.talvaria.sound.format.xm.Xm");
                formats.put(".au", "com.talvaria.sound.format.au.Au");
                formats.put(".ogg", "com.talvaria.sound.format.ogg.Ogg");
        }


        /**
         * Register the format class to use for this extension.
         *
         * @param ext file extension, like ".xm".
         * @param name class name, like "com.talvaria.sound.format.xm.Xm"
         */
        public static void registerFormat(String ext, String name) {
                formats.put(ext, name);
        }


        public abstract void load(InputStream in) throws IOException;


        public abstract void close();


        /**
         * create a format based on its extension, using the registered formats.
         * @param file extension to instantiate a format for
         * @return the new format, or null if the extension is unknown or creation failed
         */
        public final static SoundFileFormat createFormat(String file) {
                String type = file.toLowerCase();
                Object className = formats.get(type);
                if (className != null) {
                        try {
                                return (SoundFileFormat) Class.forName(className.toString()).newInstance();
                        }
                        catch (Throwable t) { System.err.println("couldn't create " + className); t.printStackTrace(); }
                }
                return null; // unknown format..
        }


        // @see com.talvaria.sound.AudioSource#attach(com.talvaria.sound.SoundDevice)
        public void attach(SoundDevice info) { this.info = info; }


        public void rewind() { }
        public void stop() { }
        public void prepare() {}


        /**
         * fills data with samples.
         * @return amount of real samples available.
         */
        public abstract int read(int[] data, int position, int len);


}
