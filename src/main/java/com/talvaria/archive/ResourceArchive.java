package com.talvaria.archive;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Diese Klasse liest die übergebenen Daten ein
 * und legt diese im Speicher ab. Der Spiele-Klasse
 * steht dann eine Byte-Liste mit den Daten zur Verfügung.
 * Die Klasse stellt Funktionen bereit, um spezifische Binärdaten,
 * Bilder oder Strings zurückzugeben.
 */
public final class ResourceArchive {

    public boolean debug = false;
    /**
     * This table is keyed by the exact entry name, not lower-cased. It is consulted only when the
     * zip reports an entry size of -1; an entry it does not name is read to its end.
     */
    private Hashtable unknownSizes = new Hashtable();
    /**
     * Keys are entry names in lower case, so lookups ignore case. Two entries that differ only in
     * case share one key, and the later one wins.
     */
    private Hashtable entries = new Hashtable();
    private Component component;
    private String source;
    private int entryCount;
    private long totalCompressedSize;
    BufferedInputStream input;


    /**
     * Standardkonstruktor liest die Paketdatei von einer URL
     * ein. Dies genutzt, wenn das Spiel im Browser gestartet wird.
     * @param source URL der Datei
     * @param comp die für ausgegebene Bilder verwendet wird
     */
    public ResourceArchive(String source, Component comp) {
        component = comp;
        this.source = source;

        // If opening fails, the error is only printed and input stays null, so a later load()
        // stores no entries.
        try {
        	URL url = new URL(source);
        	input = new BufferedInputStream(url.openStream()); 
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Konstruktor liest die Paketdatei von einer URL
     * ein. Dies genutzt, wenn das Spiel im Browser gestartet wird.
     * @param url URL der Datei
     * @param comp die für ausgegebene Bilder verwendet wird
     */

    public ResourceArchive(URL url, Component comp) {
        component = comp;

        try {
        	input = new BufferedInputStream(url.openStream()); 
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }
    
    /**
     * Konstruktor liest die Paketdatei aus einem 
     * gepufferten InputStream. Dies genutzt, wenn für
     * das Spiel eine Archivdatei als lokale Ressource
     * exitiert. (prinzpipiell beim Start als Applikation)
     */
    public ResourceArchive(BufferedInputStream src, Component comp) {
        component = comp;
        input = src;
    }

    /**
     * Liest alle Daten des Archivs ein. Der Client ist danach in der Lage,
     * Strings und Bilder abzufragen.
     * Dieser Aufruf liest das komplette Paket ein, dementsprechend kann
     * diese Methode lange dauern.
     */
    public void load()  {
        try {
            // load() consumes the stream, so a second call has nothing left to read.
            readEntries();
            input.close();
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Liefert die Gesamtgröße aller Bytes im komprimierten Zustand.
     * Die Datei muss vorher mit <code>load()</code> eingelesen werden.
     */
    public long getTotalCompressedSize() {
        return totalCompressedSize;
    }

    /**
     * Liefert die Anzahl der eingelesenen Einträge im Archiv.
     */
    public int getEntryCount() {
        return entryCount;
    }

    /**
     * Liefert Binärdaten aus dem Paket mit der entsprechenden ID.
     */
    public byte[] getBytes(String id) {

    	// A missing id returns null.
    	return (byte[]) entries.get(id.toLowerCase());
    }
    
    /**
     * Liefert ein Stringobjekt aus dem Paket mit der entsprechenden ID.
     */
    public String getString(String id) {

    	// Decodes with the platform default charset. A missing id throws NullPointerException.
    	return new String((byte[]) entries.get(id.toLowerCase()));
    }

    /**
     * Liefert ein Bildobjekt aus dem Paket mit der entsprechenden ID.
     * Wartet auf Fertigstellung der eingelesnen Bilddatendaten und
     * erzeugr dann aus den Datenpunkt ein Raserbild.
     */
    public Image getImage(String id) {

        Image image;
    	image = Toolkit.getDefaultToolkit().createImage((byte[]) entries.get(id.toLowerCase()));
        // Blocks the caller, polling every 50 ms, until the image reports ALLBITS, or ERROR or
        // ABORT for data that cannot be decoded. After ALLBITS, width and height can be read directly.
        component.prepareImage(image,component);

        while ((component.checkImage(image,component)& (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0
        ) {
            try {
                Thread.sleep(50);
            }
            catch (Exception repe) {
                System.out.println("Checkimage erorr! " + repe);
            }
        }
        return image;
    }

    public BufferedInputStream getBufferedStream( String id) {
    	return new BufferedInputStream(getByteStream(id.toLowerCase()));
    }
    /**
     * Each call wraps a fresh stream over the stored array, so the same data can be read again.
     */
    public ByteArrayInputStream getByteStream( String id) {
    	return new ByteArrayInputStream((byte []) entries.get(id.toLowerCase()));
    }

    /**
     * Liest alle Dateien des Archivs ein und legt deren Inhalt
     * in einer Hashtabelle auf dem Heap ab. Außerdem werden die Anzahl
     * der Einträge und die komprimierte Gesamtgröße gezählt.
     */
    private void readEntries() {
    	
    	// Counters restart here, so they describe only the last load.
    	entryCount = 0;
    	totalCompressedSize = 0;
    	
    	try {

			
    		ZipInputStream zis = new ZipInputStream(input);
            ZipEntry ze = null;

            //-----------------------------------------------------
            //  Einlesen von allen Dateien im Archiv
            //-----------------------------------------------------
			while ( (ze = zis.getNextEntry()) != null) {
				// Directories are neither stored nor counted.
				if (ze.isDirectory()) continue;

				if (debug)
					System.out.println("ze.getName()="+
                    ze.getName()+"," +
                    "getSize()="+
                    ze.getSize());

				//------------------------------------------
				//  Puffer anlegen, in den die Dateidaten
				//  eingelesen werden.
				//------------------------------------------
				int size = (int)ze.getSize();
			
				//------------------------------------------
				// Ist die Größe im Archiv unbekannt (-1),
				// wird die bekannte Dateigröße aus der
				// Tabelle genommen; fehlt sie dort, wird
				// der Eintrag bis zu seinem Ende gelesen.
				//------------------------------------------
				if (size == -1 && unknownSizes.containsKey(ze.getName())) size = ((Integer)unknownSizes.get(ze.getName())).intValue();
				byte[] b= (size == -1) ? zis.readAllBytes() : new byte[size];
				
                //-------------------------------------------------------
                //  In diese Schleife wird alles gelesen, bis die
                //  Dateigröße erreicht ist. Liefert read -1, wird das
                //  Einlesen abgebrochen
                //-------------------------------------------------------
                int rb = 0;
				int chunk = 0;
				// read may return fewer bytes than requested, so the loop runs until the buffer is
				// full. If the data ends early, the rest of b stays zero and rb is less than size.
				while (((int)size - rb) > 0) {
					    chunk = zis.read(b, rb, (int)size - rb);
						if (chunk == -1) break;
						rb += chunk;
				}
				
				//-------------------------------------------------------
				//  Eintrag in die Standard-Entry-Liste
				//-------------------------------------------------------
				entries.put(ze.getName().toLowerCase(), b);
				if(debug)System.out.println(ze.getName() + "  rb="+rb+",size="+size+",csize="+ze.getCompressedSize());
				b = null;

                totalCompressedSize += ze.getCompressedSize();
                entryCount++;

                //-------------------------------------------------------
                //  kurze Pause nach jedem Eintrag
                //-------------------------------------------------------
                try {
                	// Adds 10 ms per entry; for example, 200 entries add at least 2 s to loading.
                	Thread.sleep(10);
				}
                catch (Exception me) {}
			}
			zis.close();
    	} 
    	catch (java.lang.NullPointerException npe) {
    		// A NullPointerException anywhere in the loop ends reading here. Entries stored before
    		// it stay available.
    		npe.printStackTrace();
    		System.out.println(npe);
    	}
    	catch(java.io.FileNotFoundException npe) {
    		npe.printStackTrace();
    		System.out.println(npe);
    	}
    	catch(java.io.IOException npe) {
    		npe.printStackTrace();
    		System.out.println(npe);
    	}
    }
	
    private String describeEntry(ZipEntry ze) {
		StringBuffer buf = new StringBuffer();

		if(ze.isDirectory())
			buf.append("d ");
		else
			buf.append("f ");

		if(ze.getMethod() == ZipEntry.STORED)
			buf.append("stored   ");
		else
			buf.append("defalted ");

		buf.append(ze.getName());
		buf.append("\t");
		buf.append(""+ze.getSize());

		// if it's compressed, we know something about it.
		if(ze.getMethod() == ZipEntry.DEFLATED)
			buf.append("/" + ze.getCompressedSize());
		return buf.toString();
	}

}
