package com.talvaria.sound.format.xm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One pattern of a module: its cells in file order, one per channel per row.
 */
class Pattern {


        /**
         * note, instrument, volume, effect and effect parameter of each cell.
         */
        int[][] rows;


        /**
         * reads the pattern header and unpacks the note data.
         * @param in to read from
         * @throws IOException
         */
        public Pattern(InputStream in) throws IOException {
                int headerSize = Xm.readInt(Xm.readBytes(in, 4));
                in.read(); // packing type, always 0
                Xm.readBytes(in, 2); // row count; the cells say it again
                int packedSize = Xm.readShort(Xm.readBytes(in, 2));
                Xm.readBytes(in, headerSize - 9);
                byte[] packed = Xm.readBytes(in, packedSize);

                Vector cells = new Vector();
                int pos = 0;
                while (pos < packed.length) {
                        int[] cell = new int[5];
                        // a set top bit says which fields follow; otherwise all five follow
                        int fields = packed[pos] & 0xFF;
                        if ((fields & 0x80) != 0) pos++;
                        else fields = 0x1F;
                        for (int i = 0; i < cell.length; i++) {
                                if ((fields & (1 << i)) != 0) cell[i] = packed[pos++] & 0xFF;
                        }
                        cells.addElement(cell);
                }
                rows = new int[cells.size()][];
                cells.copyInto(rows);
        }


}
