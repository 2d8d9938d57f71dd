/*
 * Plays loaded audio sources by binding each one to one of a fixed array of devices. Devices [0,
 * activeCount) form the active range used by play and playCycled; devices [activeCount, length)
 * form the idle range used by playAt and playPrevious. slots[i] holds the source index bound to
 * device i, or -1 when free. Every play method first stops any device already bound to that index,
 * so each call leaves the source on one device. Sources are parsed from files, URLs or streams by
 * SoundFileFormat, and their indexes are kept sorted in queue or priorityQueue.
 */
package com.talvaria.sound;

import com.talvaria.sound.format.SoundFileFormat;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * sound-engine fuellt mehrere Soundpuffer
 */
public class SoundEngine implements DeviceConstants {

    private static String LOG_PREFIX = "";
    public DeviceRegistry deviceRegistry;
    private SoundDevice[] devices;
    private AudioSource[] sources;
    /**
     * Idle-range device last used by playAt or playPrevious; starts on the last device.
     */
    private int head;
    /**
     * Active-range device last used by play or playCycled; setEnabled replays on it.
     */
    private int current;
    private int activeCount;
    /**
     * Parallel to devices: source index bound to each device, or -1 for free.
     */
    private int[] slots;
    /**
     * Both queues hold loaded source indexes in ascending order; an index lives in only one of
     * them.
     */
    public Vector priorityQueue;
    public Vector queue;
    public boolean enabled = true;
    /**
     * Last index passed to play or playCycled; -1 after stopAll, releaseAll or a matching
     * stopIndex.
     */
    public int playing = -1;

    /**
     * The argument sizes the source table (5 when not positive); there are always four devices,
     * one active and three idle, configured for 22050 Hz stereo.
     */
    public SoundEngine(int devices) {
        priorityQueue = new Vector();
        queue = new Vector();
        deviceRegistry = new DeviceRegistry();
        this.devices = new SoundDevice[4];
        activeCount = 1;
        this.head = this.devices.length - 1;
        this.current = 0;
        if (devices > 0) {
            this.sources = new AudioSource[devices];
        } else {
            this.sources = new AudioSource[5];
        }
        initDevices(22);
    }

    /**
     * Creates active + idle devices; buffer sizes the source table, with 5 used when it is not
     * positive, and mode is passed to initDevices.
     */
    public SoundEngine(int active, int idle, int buffer, int mode) {
        priorityQueue = new Vector();
        queue = new Vector();
        deviceRegistry = new DeviceRegistry();
        this.devices = new SoundDevice[active + idle];
        this.activeCount = active;
        this.head = this.devices.length - 1;
        this.current = 0;
        if (buffer > 0) {
            this.sources = new AudioSource[buffer];
        } else {
            this.sources = new AudioSource[5];
        }
        initDevices(mode);
    }

    // mode is the sample rate in kHz: 22, 11, anything else means 44
    private void initDevices(int mode) {
        // Sets current and head again as the constructors do, head on the last (idle) device.
        slots = new int[this.devices.length];
        current = 0;
        head = this.devices.length - 1;
        int hzMode;
        // Any mode other than 22 or 11, e.g. 8, falls to MODE_DEFAULT at 44100 Hz rather than the
        // 8000 Hz mode.
        if (mode == 22) {
            hzMode = MODE_22;
        } else if (mode == 11) {
            hzMode = MODE_11;
        } else {
            hzMode = MODE_DEFAULT;
        }
        // The catch is outside the loop, so an exception from one device ends creation there,
        // later entries stay null, and the slot reset below still runs.
        try {
            for (int i = 0; i < devices.length; i++) {
                devices[i] = createDevice(hzMode);
                devices[i].open();
            }
        } catch (Exception ex) {
            System.out.println("Sound-Engine int fehler: " + ex);
        }
        // Marks every device free; the play methods rely on -1 meaning unbound.
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
    }

    // create a device and configure it
    private SoundDevice createDevice(int flags) {
        SoundDevice device = null;
        Object component = null;
        // A Throwable from configure disables that class in the shared registry, so this and later
        // devices skip it. When no class remains, nextDevice returns null without an exception and
        // the loop breaks with null.
        while (device == null) {
            try {
                device = deviceRegistry.nextDevice();
                if (device != null) {
                    if (component != null) {
                        Hashtable props = new Hashtable();
                        props.put(COMPONENT_KEY, component);
                        device.setProperties(props);
                    }
                    device.configure(flags);
                }
            } catch (Throwable err) {
                // if device could not be configured, disable it
                deviceRegistry.disableDevice(device);
                device = null;
                continue;
            }
            break;
        }
        return device;
    }

    /**
     * Requires 0 <= index < sources.length. On a successful parse it closes the old source at
     * index, stores the new one, attaches it to device 0 and files the index in a queue. When
     * parsing fails it returns false and keeps the old source.
     */
    public boolean loadStream(InputStream is, String type, int index, boolean priority) {
        SoundFileFormat stream = readFormat(is, type);
        if (stream != null) {
            if (sources[index] != null) {
                sources[index].close();
            }
            sources[index] = stream;
            sources[index].attach(devices[0]);
            updateQueue(index, priority);
            return true;
        }
        return false;
    }

    // cache sound from file
    public boolean loadFile(String inputFile, String type, int index, boolean priority) {
        InputStream is = null;

        // Open failures are logged and return false without touching sources or queues.
        try {
            is = new FileInputStream(inputFile);
        } catch (Exception e) {
            System.out.println("error open url " + e);
            return false;
        }
        return loadStream(is, type, index, priority);
    }

    // get or reget sound cache - construct with sourceURL
    public boolean loadUrl(URL url, String type, int index, boolean priority) {
        InputStream is = null;

        try {
            is = url.openStream();
        } catch (Exception e) {
            System.out.println("error open url " + e);
            return false;
        }
        return loadStream(is, type, index, priority);

    }

    /**
     * Removes index from both queues, then inserts it before the first larger value, keeping the
     * queue ascending: inserting 4 into [1, 3, 7] gives [1, 3, 4, 7]. Reloading an index therefore
     * moves it between queues instead of duplicating it.
     */
    private void updateQueue(int index, boolean priority) {
        for (int j = 0; j < priorityQueue.size(); j++) {
            if (((Integer) priorityQueue.elementAt(j)).intValue() == index) {
                priorityQueue.removeElementAt(j);
            }
        }
        for (int j = 0; j < queue.size(); j++) {
            if (((Integer) queue.elementAt(j)).intValue() == index) {
                queue.removeElementAt(j);
            }
        }
        if (priority) {
            int pos = 0;
            while (pos < priorityQueue.size() && ((Integer) priorityQueue.elementAt(pos)).intValue() < index) {
                pos++;
            }
            priorityQueue.insertElementAt(new Integer(index), pos);
        } else {
            int pos = 0;
            while (pos < queue.size() && ((Integer) queue.elementAt(pos)).intValue() < index) {
                pos++;
            }
            queue.insertElementAt(new Integer(index), pos);
        }
    }

    /**
     * Returns null for a null stream, for an unknown type where createFormat gives null, or when
     * load throws, in which case the exception is printed.
     */
    private SoundFileFormat readFormat(InputStream is, String type) {
        if (is != null) {
            SoundFileFormat format = SoundFileFormat.createFormat(type);
            if (format != null) {
                try {
                    format.load(is);
                    return format;
                } catch (Exception ex) {
                    System.out.println(ex);
                    return null;
                }
            }
        }
        return null;
    }

    // Play indexed sample with device priority.
    public final void play(int index, int priority, boolean resume) {
        // playing is set even when disabled, so setEnabled(true) can start this index later.
        playing = index;
        if (enabled) {
            // Freeing every device bound to this index keeps the source from playing on two
            // devices.
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == index) {
                    devices[i].stop();
                    slots[i] = -1;
                }
            }
            sources[index].prepare();
            if (resume) {
                sources[index].rewind();
            }
            // priority picks an active device directly; any value of activeCount or more falls
            // back to device 0. With activeCount 1, priorities 0 and 3 both use device 0.
            if (priority < activeCount) {
                slots[priority] = index;
                current = priority;
                devices[current].setSource(sources[index]);
                devices[current].start();
            } else {
                slots[0] = index;
                current = 0;
                devices[current].setSource(sources[index]);
                devices[current].start();
            }
        }
    }

    /**
     * With same true, current steps round-robin over the active devices; with activeCount 2 it
     * goes 0, 1, 0. With same false it reuses the last device and overwrites its slot.
     */
    public final void playCycled(int index, boolean same, boolean resume) {
        playing = index;
        if (enabled) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == index) {
                    devices[i].stop();
                    slots[i] = -1;
                }
            }
            sources[index].prepare();
            if (resume) {
                sources[index].rewind();
            }
            if (same) {
                current = current + 1;
                if (current >= activeCount) {
                    current = 0;
                }
                slots[current] = index;
                devices[current].setSource(sources[index]);
                devices[current].start();
            } else {
                slots[current] = index;
                devices[current].setSource(sources[index]);
                devices[current].start();
            }
        }
    }

    /**
     * Targets idle device activeCount + offset and falls back to the first idle device past the
     * end. With 1 active of 4, offset 1 uses device 2 and offset 5 uses device 1. Unlike play, it
     * runs when disabled and leaves playing unchanged.
     */
    public final void playAt(int index, int offset, boolean resume) {
        head = offset + activeCount;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == index) {
                devices[i].stop();
                slots[i] = -1;
            }
        }
        sources[index].prepare();
        if (resume) {
            sources[index].rewind();
        }
        if (head < devices.length) {
            slots[head] = index;
            devices[head].setSource(sources[index]);
            devices[head].start();
        } else {
            slots[activeCount] = index;
            head = activeCount;
            devices[head].setSource(sources[index]);
            devices[head].start();
        }
    }

    /**
     * With same true, head steps down and wraps from the first idle device to the last: with 1
     * active of 4, head 1 becomes 3. Otherwise head is reused as it stands.
     */
    public final void playPrevious(int index, boolean same, boolean resume) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == index) {
                devices[i].stop();
                slots[i] = -1;
            }
        }
        sources[index].prepare();
        if (resume) {
            sources[index].rewind();
        }
        if (same) {
            head--;
            if (head < activeCount) {
                head = devices.length - 1;
            }
            slots[head] = index;
            devices[head].setSource(sources[index]);
            devices[head].start();
        } else {
            slots[head] = index;
            devices[head].setSource(sources[index]);
            devices[head].start();
        }
    }

    // Stop sample by index
    public final void stopSource(int index) {
        // Frees the devices bound to index; playing keeps its value.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == index) {
                devices[i].stop();
                slots[i] = -1;
            }
        }
    }

    /**
     * Stops the source rather than its device, so slots keeps the binding.
     */
    public final void stopIndex(int index) {
        sources[index].stop();
        if (playing == index) {
            playing = -1;
        }
    }

    // Stop all sounds
    public final void stopAll() {
        // Stops each bound source but keeps the slot bindings.
        playing = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != -1) {
                sources[slots[i]].stop();
            }
        }
    }

    // release all devices
    public final void releaseAll() {
        // Stops devices and frees their slots, unlike stopAll, which stops sources and keeps the
        // bindings.
        playing = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != -1) {
                devices[i].stop();
                slots[i] = -1;
            }
        }
    }

    /**
     * Acts only on a change. Re-enabling replays the remembered index, rewound, on the current
     * device via playCycled with same false. Disabling stops that source but keeps playing, so it
     * can be replayed.
     */
    public final void setEnabled(boolean enabled) {
        if (!this.enabled && enabled) {
            this.enabled = enabled;
            if (this.playing >= 0) {
                this.playCycled(this.playing, false, true);
            }
        } else if (this.enabled && !enabled) {
            this.enabled = enabled;
            if (this.playing >= 0) {
                this.sources[playing].stop();
            }
        }
    }

    public final int getPlaying() {
        return playing;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Valid source indexes run from 0 to this value minus one.
     */
    public final int getSourceCount() {
        return this.sources.length;
    }

    /**
     * Returns the live Vector, so caller changes affect later updateQueue calls.
     */
    public final Vector getQueue() {
        return this.queue;
    }

    public final Vector getPriorityQueue() {
        return this.priorityQueue;
    }

    public final int getActiveCount() {
        return this.activeCount;
    }

    /**
     * Size of the idle range used by playAt and playPrevious.
     */
    public final int getIdleCount() {
        return this.devices.length - this.activeCount;
    }
}
