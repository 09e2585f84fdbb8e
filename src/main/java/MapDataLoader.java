/*
 * Parses a binary map file made of sections into public arrays and fields. The file bytes are
 * fetched once into data, either from this class's resources or from an entry in the /map.dat
 * pack, and are kept until setDataFilepath is called. Each section starts with a 0xFF byte and an
 * id byte. findMarker finds that pair, and each loader reads big-endian values from the byte after
 * it. load runs all five section readers, and the public loaders can also be called on their own,
 * each fetching data first if it is null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MapDataLoader {
    public NamedEntry[] records;
    public FrameInfo[] frames;
    public TrackKey[][] tracks;
    public HitBox[][] hitBoxes;
    /**
     * Whole file contents shared by every loader; null means not fetched yet or not found.
     */
    private byte[] data;
    public short tileColumns;
    public short tileRows;
    public byte tileWidth;
    public byte tileHeight;
    public short entryX;
    public short entryY;
    public byte viewMode;
    public byte[] palette;
    private String dataFilepath;

    public MapDataLoader() {
    }

    /**
     * Dropping the cached bytes makes the next loader read the new file instead of parsing the old
     * one again.
     */
    public final void setDataFilepath(String path) {
        dataFilepath = path;
        data = null;
    }

    /**
     * Returns null if the resource is absent or an IOException occurs; when available() reports 0
     * the stream is copied in 256-byte chunks until end of stream.
     */
    private byte[] readResource(String resourceName) {
        InputStream in = null;
        byte[] buff = null;
        try {
            in = getClass().getResourceAsStream(resourceName);
            if (in == null) {
                return null;
            }
            byte[] b = new byte[0];
            // available() is trusted as the full size when positive; reads go on until b is full.
            int i = in.available();
            if (i > 0) {
                b = new byte[i];
                new DataInputStream(in).readFully(b);
            } else {
                i = 256;

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(256);
                byte[] buf = new byte[i];

                int n;
                while ((n = in.read(buf)) != -1) {
                    outputStream.write(buf, 0, n);
                }

                b = outputStream.toByteArray();
            }

            buff = b;
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buff;
    }

    // Returns the index of the section id byte that follows a 0xFF prefix, or -1.
    private int findMarker(int marker) {
        int p = -1;
        byte[] elem = new byte[2];
        int index = 0;
        // Example: with bytes FF 02 05 at indexes 4, 5 and 6, findMarker(2) returns 5 and a loader
        // starts reading at 6. The scan begins at index 0 and stops at the first matching pair.
        for (int i = 0; data != null && i < data.length; i++) {
            if (index <= 1) {
                elem[index] = data[i];
                index++;
            } else {
                elem[0] = elem[1];
                elem[1] = data[i];
            }
            // A 0xFF byte reads as -1 in Java; the ids passed in (1 to 12) are below 128, so they
            // compare directly with the signed byte.
            if (elem[0] == -1 && elem[1] == marker) {
                p = i;
                break;
            }
        }
        return p;
    }

    /**
     * If no data was fetched or a section is absent, the matching fields keep their previous
     * values and true is still returned; only an IOException, such as an EOFException from reading
     * past the end, gives false.
     */
    public final boolean readHeader() {
        if (dataFilepath == null) {
            return false;
        }
        try {
            if (data == null) {
                data = readResource(dataFilepath);
            }
            int position = findMarker(1);
            int posPal = findMarker(12);
            int paletteCount = 0;
            InputStream is = null;
            DataInputStream dis = null;

            if (position > -1) {
                is = new ByteArrayInputStream(data, position + 1, data.length - position - 1);
                dis = new DataInputStream(is);
                // Two shorts then two bytes: for example 00 14 00 0F 10 10 gives 20 columns, 15
                // rows and 16x16 tiles.
                tileColumns = dis.readShort();
                tileRows = dis.readShort();
                tileWidth = dis.readByte();
                tileHeight = dis.readByte();

                dis.close();
                is.close();
            }

            if (posPal > -1) {
                is = new ByteArrayInputStream(data, posPal + 1, data.length - posPal - 1);
                dis = new DataInputStream(is);
                paletteCount = dis.readByte();
                // Masking turns the signed count into 0-255, so 0x80 means 128 entries rather than
                // -128; with 0 the old palette is kept.
                int len = paletteCount & 0xFF;
                if (len > 0) {
                    palette = new byte[len];
                    for (int i = 0; i < len; i++) {
                        palette[i] = dis.readByte();
                    }
                }
                dis.close();
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Section 2 has an unsigned count byte, then for each record a type byte and a readUTF string
     * with its two-byte length prefix.
     */
    public final boolean loadRecords() {
        if (dataFilepath == null) {
            return false;
        }
        try {
            if (data == null) {
                data = readResource(dataFilepath);
            }
            int position = findMarker(2);
            int count = 0;
            InputStream is = null;
            DataInputStream dis = null;

            if (position > -1) {
                is = new ByteArrayInputStream(data, position + 1, data.length - position - 1);
                dis = new DataInputStream(is);
                count = dis.readByte();
                // With a count of 0 the array is replaced by an empty one, so no records from an
                // earlier load remain.
                records = new NamedEntry[(count & 0xFF)];
                for (int i = 0; i < (count & 0xFF); i++) {
                    records[i] = new NamedEntry();
                    records[i].type = dis.readByte();
                    records[i].name = dis.readUTF();
                }
                dis.close();
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Section 3 has an unsigned count, then 12 bytes per frame: two bytes, four shorts for the
     * source rectangle and two mirror bytes. A count of 0xFF reads 1 + 255*12 = 3061 bytes.
     */
    public final boolean loadFrames() {
        int count = 0;
        if (dataFilepath == null) {
            return false;
        }
        try {
            if (data == null) {
                data = readResource(dataFilepath);
            }
            int position = findMarker(3);
            InputStream is = null;
            DataInputStream dis = null;

            if (position > -1) {
                is = new ByteArrayInputStream(data, position + 1, data.length - position - 1);
                dis = new DataInputStream(is);
                count = dis.readByte();
                frames = new FrameInfo[(count & 0xFF)];
                for (int i = 0; i < (count & 0xFF); i++) {
                    frames[i] = new FrameInfo();
                    frames[i].sheet = dis.readByte();
                    frames[i].kind = dis.readByte();
                    frames[i].srcX = dis.readShort();
                    frames[i].srcY = dis.readShort();
                    frames[i].srcWidth = dis.readShort();
                    frames[i].srcHeight = dis.readShort();
                    frames[i].mirrorX = dis.readByte();
                    frames[i].mirrorY = dis.readByte();
                }
                dis.close();
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Section 7 has an unsigned track count, then for each track a short key count and 3 bytes per
     * key. Example: count 2 with lengths 1 and 3 reads 1 + (2+3) + (2+9) = 17 bytes.
     */
    public final boolean loadTracks() {
        if (dataFilepath == null) {
            return false;
        }
        try {
            if (data == null) {
                data = readResource(dataFilepath);
            }
            int position = findMarker(7);
            InputStream is = null;
            DataInputStream dis = null;

            if (position > -1) {
                is = new ByteArrayInputStream(data, position + 1, data.length - position - 1);
                dis = new DataInputStream(is);
                int count = dis.readByte() & 0xFF;

                tracks = new TrackKey[count][];
                for (int i = 0; i < count; i++) {
                    short trackLength = dis.readShort();
                    tracks[i] = new TrackKey[trackLength];
                    for (int j = 0; j < trackLength; j++) {
                        tracks[i][j] = new TrackKey();
                        tracks[i][j].column = dis.readByte();
                        tracks[i][j].row = dis.readByte();
                        tracks[i][j].frame = dis.readByte();
                    }
                }
                dis.close();
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Section 11 has the same layout as the tracks section, but each entry is four shorts plus one
     * byte, 9 bytes in all.
     */
    private boolean loadHitBoxes() {
        if (dataFilepath == null) {
            return false;
        }
        try {
            if (data == null) {
                data = readResource(dataFilepath);
            }
            int position = findMarker(11);
            InputStream is = null;
            DataInputStream dis = null;

            if (position > -1) {
                is = new ByteArrayInputStream(data, position + 1, data.length - position - 1);
                dis = new DataInputStream(is);
                int count = dis.readByte() & 0xFF;
                hitBoxes = new HitBox[count][];
                for (int i = 0; i < count; i++) {
                    short hitBoxLength = dis.readShort();
                    hitBoxes[i] = new HitBox[hitBoxLength];
                    for (int j = 0; j < hitBoxLength; j++) {
                        hitBoxes[i][j] = new HitBox();
                        hitBoxes[i][j].left = dis.readShort();
                        hitBoxes[i][j].top = dis.readShort();
                        hitBoxes[i][j].right = dis.readShort();
                        hitBoxes[i][j].bottom = dis.readShort();
                        // This byte is not stored, but it must be consumed so that the next box
                        // starts at the right offset.
                        dis.readByte();
                    }
                }
                dis.close();
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Always returns true, whatever the section readers report.
     */
    public final boolean load() {
        System.out.println("dataFilepath:" + dataFilepath);
        if (data == null) {
            data = readResource(dataFilepath);
        }
        // For the pack fallback the last path component is used as the entry name, so /maps/a.map
        // becomes a.map, and a path with no '/' is used whole because lastIndexOf gives -1.
        if (data == null) {
            String fullPath = dataFilepath;
            String packName = "/map.dat";
            byte[] fileData = null;
            if (fullPath == null || packName.equals("") || fullPath.equals("")) {
                System.out.println("文件路径不对,包路径=" + packName + ",文件路径=" + fullPath);
                fileData = null;
            } else {
                int sepIndex = fullPath.lastIndexOf('/');
                String relPath = fullPath.substring(sepIndex + 1, fullPath.length());
                if (relPath == null) {
                    fileData = null;
                } else {
                    byte[] result2 = PackReader.readEntry(packName, relPath);
                    if (result2 != null) {
                        fileData = result2;
                    } else {
                        System.out.println("MAP文件" + fullPath + "在包" + packName + "内找不到");
                        fileData = null;
                    }
                }
            }
            // If the pack lookup fails, data stays null and each reader below finds no marker and
            // leaves its fields unchanged.
            data = fileData;
        }
        readHeader();
        loadRecords();
        loadFrames();
        loadTracks();
        loadHitBoxes();
        return true;
    }

}
