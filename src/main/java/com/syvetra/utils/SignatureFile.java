/*
 * Parses the header and sub-signature table of a binary signature file. Callers can then verify
 * each sub-signature's checksum, copy one sub-signature's bytes to another file, or read the
 * header timestamp. load must succeed first: it sets header and filePath, which the other methods
 * read, and a failed load clears both. Multi-byte fields are stored little-endian, while
 * DataInputStream reads big-endian, so each value is byte-reversed. Each table entry gives an
 * offset and size into the same file; extraction and verification reopen it with RandomAccessFile
 * and seek there.
 */
package com.syvetra.utils;

import com.syvetra.pandaavapi.utils.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SignatureFile {
    /**
     * Parsed header of the last successful load; null before any load or after a failed one.
     */
    SignatureHeader header = null;
    File file = null;

    /**
     * Path of the loaded file, reopened by extractSubSignature and verifySubSignatures.
     */
    String filePath = null;

    /**
     * Holds the parsed header fields. Only the read sequence in loadSignatureFile fixes the
     * on-disk layout; the order of these declarations does not.
     */
    private class SignatureHeader {
        public byte eof;
        public int magic;
        public byte version;
        public byte subVersion;
        public int pavsigSize;
        public short pavsigHeaderSize;
        public int crc;
        public int virusCount;
        public short year;
        public byte day;
        public byte month;
        public byte hour;
        public byte minute;
        public byte second;
        public byte centisecond;
        public int reserved;
        public short updateVersion;
        public int crcUpdate;
        public short contentType;
        public byte encrypted;
        public short recordCount;
        public byte masterUpdate;
        public short pavsigVersion;
        public  int sigId;
        public int majorVersion;
        public int minorVersion;
        public int release;
        public int build;
        public short subSignatureCount;
        public short usedSubSignatureCount;
        public SubSignature[] subSignatures;

        /**
         * Raw bytes before the first parsed field, kept but not interpreted by this class.
         */
        public byte[] headerBytes = new byte[HEADER_SIZE];
        /**
         * Raw bytes between the build field and the two sub-signature counts, also not
         * interpreted.
         */
        public byte[] tailBytes = new byte[TAIL_SIZE];

        /**
         * HEADER_SIZE and TAIL_SIZE are the byte lengths of the two raw blocks and decide where
         * the parsed fields start and end. Changing either shifts every later field.
         */
        public static final int HEADER_SIZE = 80;
        public static final int TAIL_SIZE = 75;

        /**
         * Header magic value required by verifySubSignatures.
         */
        public static final int MAGIC = 0xBECAFEDA;

        /**
         * Inclusive range of header.version accepted by verifySubSignatures. load itself accepts
         * any version.
         */
        public static final int MIN_VERSION = 3;
        public static final int MAX_VERSION = 4;

        /**
         * Multi-line dump that is logged after each load, labelled with the format's own field
         * names.
         */
        @Override
        public String toString() {
            String ret =    "Eof " + eof + "\n" +
                            "Magic " + Integer.toHexString(magic) + "\n" +
                            "Version " + version + "\n" +
                            "SubVersion " + subVersion + "\n" +
                            "TamanoPAVSIG " + pavsigSize + "\n" +
                            "TamanoPAVSIGHEADER " + pavsigHeaderSize + "\n" +
                            "CRC " + Integer.toHexString(crc) + "\n" +
                            "NvirusConcreto " + virusCount + "\n" +
                            "A\u00f1o " + year + "\n" +
                            "Dia " + day + "\n" +
                            "Mes " + month + "\n" +
                            "Hora " + hour + "\n" +
                            "Minuto " + minute + "\n" +
                            "Segundo " + second + "\n" +
                            "Centesima " + centisecond + "\n" +
                            "Actualizacion " + updateVersion + "\n" +
                            "CRCact " + crcUpdate + "\n" +
                            "Contenido " + contentType + "\n" +
                            "Encriptado " + encrypted + "\n" +
                            "NumRegistros " + recordCount + "\n" +
                            "Master_Actualizacion " + masterUpdate + "\n" +
                            "PAVSIG_Version " + pavsigVersion + "\n" +
                            "SigID " + Integer.toHexString(sigId) + "\n" +
                            "MajorVersion " + majorVersion + "\n" +
                            "MinorVersion " + minorVersion + "\n" +
                            "Release " + release + "\n" +
                            "Build " + build + "\n" +
                            "nSubSig " + subSignatureCount + "\n" +
                            "nSubSig__Ocupados " + usedSubSignatureCount  + "\n";

            return ret;
        }
    }

    /**
     * One 41-byte table entry: four ints, two bytes, a short and 21 padding bytes.
     * extractSubSignature looks entries up by magic.
     */
    private class SubSignature {
        public int magic;
        public int offset;
        public int size;
        public int crc;
        public byte compressed;
        public byte encrypted;
        public short apvirVersion;
        public byte[] padding = new byte[21];

        @Override
        public String toString() {
            String ret =    "Magic " + Integer.toHexString(magic) + "\n" +
                    "Offset " + offset + "\n" +
                    "Size " + size + "\n" +
                    "Crc " + Integer.toHexString(crc) + "\n" +
                    "Comprimido " + compressed + "\n" +
                    "Encriptado " + encrypted + "\n" +
                    "APVIR_Version " + apvirVersion + "\n";

            return ret;
        }
    }

    private static final String TAG = "Sigfile";

    /**
     * Reads the file in order: 80 raw bytes, the fixed fields, 75 raw bytes, the two counts, then
     * subSignatureCount table entries. header and filePath are cleared first and set only after
     * everything has parsed. A file that ends early makes DataInputStream's readByte, readShort
     * and readInt throw EOFException, so both stay null and the method returns false. The stream
     * is closed in finally.
     */
    private boolean loadSignatureFile(String filePath) {

        boolean result = false;
        SignatureHeader header = null;
        DataInputStream is = null;
        this.header = null;
        this.filePath = null;

        try {
            header = new SignatureHeader();
            is = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
            if (is != null) {
                    is.read(header.headerBytes, 0, SignatureHeader.HEADER_SIZE);
                    header.eof = is.readByte();                                     //1
                    // readInt reads big-endian, so reverseBytes restores the little-endian value.
                    // Example: bytes 01 00 00 00 read as 0x01000000 and reverse to 1.
                    header.magic = Integer.reverseBytes(is.readInt());              //4
                    header.version = is.readByte();                                 //1
                    header.subVersion = is.readByte();                              //1
                    header.pavsigSize = Integer.reverseBytes(is.readInt());         //4
                    header.pavsigHeaderSize = Short.reverseBytes(is.readShort());   //2
                    header.crc = Integer.reverseBytes(is.readInt());                //4
                    header.virusCount = Integer.reverseBytes(is.readInt());         //4
                    header.year = Short.reverseBytes(is.readShort());               //2
                    header.day = is.readByte();                                     //1
                    header.month = is.readByte();                                   //1
                    header.hour = is.readByte();                                    //1
                    header.minute = is.readByte();                                  //1
                    header.second = is.readByte();                                  //1
                    header.centisecond = is.readByte();                             //1
                    header.reserved = Integer.reverseBytes(is.readInt());           //4
                    header.updateVersion = Short.reverseBytes(is.readShort());      //2
                    header.crcUpdate = Integer.reverseBytes(is.readInt());          //4
                    header.contentType = Short.reverseBytes(is.readShort());        //2
                    header.encrypted = is.readByte();                               //1
                    header.recordCount = Short.reverseBytes(is.readShort());        //2
                    header.masterUpdate = is.readByte();                            //1
                    header.pavsigVersion = Short.reverseBytes(is.readShort());      //2
                    header.sigId = Integer.reverseBytes(is.readInt());              //4
                    header.majorVersion = Integer.reverseBytes(is.readInt());       //4
                    header.minorVersion = Integer.reverseBytes(is.readInt());       //4
                    header.release = Integer.reverseBytes(is.readInt());            //4
                    header.build = Integer.reverseBytes(is.readInt());              //4

                    // The fixed fields take 67 bytes starting at offset 80. After these 75 raw
                    // bytes the two counts sit at offset 222, and the table starts at 226.
                    is.read(header.tailBytes, 0, SignatureHeader.TAIL_SIZE);
                    header.subSignatureCount = Short.reverseBytes(is.readShort());  //2
                    header.usedSubSignatureCount = Short.reverseBytes(is.readShort()); //2

                    Log.i(TAG, header.toString());
                    // A count of zero or below (a signed short, so above 32767 reads negative)
                    // leaves subSignatures null. extractSubSignature then does nothing, and
                    // verifySubSignatures rejects the header through its count check. Example: a
                    // count of 3 reads 3 × 41 = 123 bytes, ending at offset 349.
                    if (header.subSignatureCount > 0) {
                        header.subSignatures = new SubSignature[header.subSignatureCount];
                        int i = 0;
                        do {
                            SubSignature subSignature = new SubSignature();
                            subSignature.magic = Integer.reverseBytes(is.readInt());             //4
                            subSignature.offset = Integer.reverseBytes(is.readInt());            //4
                            subSignature.size = Integer.reverseBytes(is.readInt());              //4
                            subSignature.crc = Integer.reverseBytes(is.readInt());               //4
                            subSignature.compressed = is.readByte();                            //1
                            subSignature.encrypted = is.readByte();                             //1
                            subSignature.apvirVersion = Short.reverseBytes(is.readShort());      //2
                            // Padding is read so the next entry starts at the right place; its
                            // content is stored but not interpreted.
                            subSignature.padding = new byte[21];
                            is.read(subSignature.padding, 0, 21);

                            header.subSignatures[i] = subSignature;
                            Log.i(TAG, subSignature.toString());
                            i+=1;
                        } while (i < header.subSignatureCount);
                    }

                    this.header = header;
                    this.filePath = filePath;
                    result = true;
            }
        } catch (Exception e) {
                Log.exception(e);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.exception(e);
                }
            }
        }

        return result;
    }

    /**
     * Returns false without touching the current state when the path is null or no file exists
     * there. Otherwise the previous header is replaced, or cleared if parsing fails.
     */
    public boolean load(String filePath) {

        boolean result = false;
        if (filePath != null ) {
            if (new File(filePath).exists()) {
                result = loadSignatureFile(filePath);
            }
        }
        return result;
    }

    /**
     * Copies the first table entry whose magic equals the argument to outPath, in chunks of up to
     * 1024 bytes. It returns true only when size bytes were written. A read that hits end of file
     * stops early and returns false, leaving a partial output file. magic 0, a null outPath, or no
     * loaded table returns false before any file is opened.
     */
    public boolean extractSubSignature(int magic, String outPath) {
        boolean result = false;

        if ( (this.header != null) && (this.header.subSignatures != null) && (magic != 0) && (outPath != null) ) {

            SubSignature sub = null;
            for (SubSignature current : this.header.subSignatures) {
                if (current.magic == magic) {
                    sub = current;
                    break;
                }
            }
            if (sub != null) {
                RandomAccessFile raFile = null;
                FileOutputStream outStream = null;
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                byte encrypted = sub.encrypted;
                try {
                    raFile = new RandomAccessFile(this.filePath, "r");
                    outStream = new FileOutputStream(outPath);

                    // offset is an absolute byte position from the start of the file, and size is
                    // the byte count to copy.
                    raFile.seek(sub.offset);
                    int dataRemaining = sub.size;
                    while (dataRemaining > 0) {
                        int toRead = buffer.length;
                        if (dataRemaining < toRead) {
                            toRead = dataRemaining;
                        }
                        int bytesReadIter = raFile.read(buffer, bytesRead, toRead);
                        if (bytesReadIter <= 0) {
                            break;
                        }
                        // encrypted sub-signatures are XORed with the single-byte key
                        if (encrypted != 0) {
                            // Example: with a key of 0x5A, byte 0x41 becomes 0x1B, and applying
                            // the same key again restores 0x41.
                            for (int i = 0; i < bytesReadIter; i++) {
                                buffer[i] = (byte)((byte)buffer[i] ^ encrypted);
                            }
                        }
                        outStream.write(buffer, 0 , bytesReadIter);
                        dataRemaining-= bytesReadIter;
                    }
                    // dataRemaining reaches zero only when every byte was copied; a size of zero
                    // yields an empty file and true.
                    result = (dataRemaining <= 0);
                } catch (FileNotFoundException e) {
                    Log.exception(e);
                } catch (IOException e) {
                    Log.exception(e);
                } finally {
                    try {
                        if (outStream != null) {
                            outStream.close();
                        }
                        if (raFile != null) {
                            raFile.close();
                        }
                    } catch (IOException e) {
                        Log.exception(e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks the header first: the magic value, an eof byte equal to 26, a version from 3 to 4 and
     * at least one entry. It then computes a Crc32 over each entry's bytes and compares it with
     * the stored crc. It returns false at the first mismatch or I/O error. A read that ends early
     * stops that entry's checksum, and the stored crc then decides.
     */
    public boolean verifySubSignatures() {

        boolean result = false;

        if ( (this.header != null) &&
             (this.header.magic == SignatureHeader.MAGIC) &&
             (this.header.subSignatureCount > 0) &&
             (this.header.eof == 26) &&
             (this.header.version >= SignatureHeader.MIN_VERSION) &&
             (this.header.version <= SignatureHeader.MAX_VERSION) ) {

            for (SubSignature sub : this.header.subSignatures) {

                Log.i(TAG, "***start subsig***");

                // Entries with magic 0 are not checksummed and cannot make the result false.
                if (sub.magic != 0) {
                    RandomAccessFile raFile = null;
                    // A new checksum object per entry, so each value covers only that entry's
                    // bytes.
                    Crc32 checksum = new Crc32();
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    try {
                        raFile = new RandomAccessFile(this.filePath, "r");
                        raFile.seek(sub.offset);
                        int dataRemaining = sub.size;
                        while (dataRemaining > 0) {
                            int toRead = buffer.length;
                            if (dataRemaining < toRead) {
                                toRead = dataRemaining;
                            }
                            int bytesReadIter = raFile.read(buffer, bytesRead, toRead);
                            if (bytesReadIter <= 0) {
                                break;
                            }
                            checksum.update(buffer, 0, bytesReadIter);
                            dataRemaining-= bytesReadIter;
                        }
                        // Both values are ints, so the comparison is bit for bit. Returning on a
                        // mismatch still runs finally and closes the file.
                        int crc = checksum.getValue();
                        if (crc != sub.crc) {
                            return false;
                        }
                        Log.i(TAG, "magic " + Integer.toHexString(sub.magic) + " CRC32 " + Integer.toHexString(crc));
                    } catch (FileNotFoundException e) {
                        Log.exception(e);
                        return false;
                    } catch (IOException e) {
                        Log.exception(e);
                        return false;
                    } finally {
                        try {
                            if (raFile != null) {
                                raFile.close();
                            }
                        } catch (IOException e) {
                            Log.exception(e);
                        }
                    }
                }

                Log.i(TAG, "***end subsig***");
            }
            result = true;
        }
        return result;
    }

    /**
     * Builds a yyyyMMddHHmmss string from the header's year, month, day, hour, minute and second,
     * then parses it. centisecond is ignored. %02d pads each field after the year to two digits,
     * so a month of 3 becomes 03. Returns null on a ParseException. A loaded header is required.
     */
    public Date getSignatureDate() {
        Date date = null;
        SimpleDateFormat baseFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Parsing as UTC makes the resulting Date independent of the device's time zone.
        baseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = baseFormat.parse(String.valueOf(header.year) +
                    String.format("%02d", header.month) +
                    String.format("%02d", header.day) +
                    String.format("%02d", header.hour) +
                    String.format("%02d", header.minute) +
                    String.format("%02d", header.second));
        } catch (ParseException e) {
            Log.exception(e);
        }

        return date;
    }
}
