/*
 * Runs the startup form that loads the feature activation state, lets the user advance it with
 * numeric codes, then saves it and opens the oscilloscope or quits. The state is static, so
 * canvases read it through isLevelReached. It is stored as record 1 of the "features" store: six
 * bytes holding the level, the number of levels known when written, progress, a big-endian day
 * number and a checksum. encodeRecord scrambles the record, and decodeRecord restores and checks
 * it. The dirty flag marks state that commandAction must write back.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class FeatureManager extends Form
        implements CommandListener, ItemStateListener {

    private RecordStore recordStore;

    private TextField codeField;

    private Gauge gauge;
    private int gaugeIndex;

    private Ticker ticker;

    private Command exitCommand;

    private boolean dirty = false;

    private static byte activationLevel;
    private static byte progress;
    private static int lastActivationDay;

    /* key used to scramble stored records and activation codes */
    private static final byte[] CRC_MASK = new byte[] { 0x00, 0x00, 0x00 };

    private static final String[] MODE_NAMES = new String[] { "Correlator", "State-space", "Spectrum" };


    public FeatureManager() {
        super("Feature manager");

        try {
            recordStore = RecordStore.openRecordStore("features", true);

            byte[] record;

            // Defaults to the current level count, so a freshly reset record triggers no
            // announcement below.
            byte level = 2;

            try {
                if((record = decodeRecord(recordStore.getRecord(1))) != null) {
                    activationLevel = record[0];
                    level           = record[1];
                    progress        = record[2];
                    // The day number is stored big-endian in bytes 3 and 4, and masking keeps each
                    // byte's sign extension out; for example, bytes 0x01 and 0xF4 give 500.
                    lastActivationDay = ((record[3] << 8) & 0xff00) | (record[4] & 0x00ff);
                } else {
                    // Checksum mismatch: the state starts over, and resetState sets dirty so the
                    // fresh state is saved later.
                    resetState();
                }
            } catch (InvalidRecordIDException e) {
                // Record 1 does not exist yet, so it is created now with the reset state, leaving
                // nothing to save.
                resetState();
                record = encodeRecord();
                recordStore.addRecord(record, 0, record.length);

                dirty = false;
            }

            try {
                ImageItem imageItem = new ImageItem(null,
                        Image.createImage("/splash.png"), Item.LAYOUT_CENTER, "splash");
                append(imageItem);
            } catch (IOException e) {}

            ticker = new Ticker("Features may be activated! Find activation codes at " +
                    "WAP.VENDOR.EXAMPLE!");
            setTicker(ticker);

            // The gauge appears only while a further level can be reached; its maximum is the
            // number of codes the next level needs.
            if(activationLevel < (MODE_NAMES.length - 1)) {
                append(gauge = new Gauge("New feature % done:", false, activationLevel + 1, progress));
                gaugeIndex = size() - 1;
            } else {
                ticker.setString("All features active!");
            }

            append(codeField = new TextField("Enter feature code:", null, 8, TextField.NUMERIC));

            addCommand(exitCommand = new Command("Exit", Command.EXIT, 1));
            addCommand(new Command("Start", Command.OK, 1));
            setCommandListener(this);

            setItemStateListener(this);

            scope.showDisplayable(this);

            // A record written when fewer levels existed triggers a list of activated level names
            // from that count upward and is marked dirty, so it is rewritten with the current
            // count.
            if(level < (MODE_NAMES.length - 1)) {
                String message = "";
                for(; level <= activationLevel && level < (MODE_NAMES.length - 1); level++) {
                    message = message + levelName(level) + "\n";
                }

                new InfoAlert("Activated:", message);
                dirty = true;
            }
        } catch (RecordStoreFullException e) {
            new ErrorAlert("error", "record store full.");
        } catch (RecordStoreNotFoundException e) {
            new ErrorAlert("error", "record store not found.");
        } catch (InvalidRecordIDException e) {
            new ErrorAlert("error", "invalid record id.");
        } catch (RecordStoreNotOpenException e) {
            new ErrorAlert("error", "exception opening the record store.");
        } catch (RecordStoreException e) {
            new ErrorAlert("error", "record store exception.");
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.ItemStateListener#itemStateChanged(javax.microedition.lcdui.Item)
     */
    public final void itemStateChanged(Item item) {
        if(item == codeField) {
            String sStr = codeField.getString();
            // The numeric code is a 24-bit value whose three bytes, low byte first, form a
            // scrambled record of two data bytes and a checksum.
            int code = Integer.parseInt(sStr);

            byte[] record = new byte[3];

            record[0] = (byte)code;
            record[1] = (byte)(code >> 8);
            record[2] = (byte)(code >> 16);

            int codeLevel; 
            // The checks run in order. The checksum must match. Today, the whole days from the
            // system clock minus 14000, must not precede the last accepted day. The code's 12-bit
            // day, taken from the low nibble of byte 0 and all of byte 1, must be at most one day
            // ahead of today, less than three days behind it, and later than the last accepted
            // day. For example, a code for day 500 is accepted on days 499 through 502, and only
            // once.
            int today;

            /* a code is valid for a few days after the day encoded in it */
            if(((record = decodeRecord(record)) == null) ||
                    ((today = (int)(System.currentTimeMillis() / 1000 / (60 * 60 * 24) - 14000)) < lastActivationDay) ||
                    (today < (codeLevel = ((record[0] << 8) & 0x0f00) | (record[1] & 0x00ff)) - (1)) ||
                    ((today - codeLevel) >= (3)) || codeLevel <= lastActivationDay) {
                new ErrorAlert("error", "The entered code is wrong or has expired.");
                return;
            }

            codeField.setString(null);
            lastActivationDay = codeLevel;

            // Level n needs n + 1 codes: progress counts up to activationLevel + 1, then resets as
            // the level rises, so level 1 needs two codes to reach level 2.
            if((++progress) >= (activationLevel + 1)) {
                progress = 0;
                activationLevel++;
                if(activationLevel >= (MODE_NAMES.length - 1)) {
                    if(gauge != null) {
                        delete(gaugeIndex);
                        gauge = null;
                    }

                    ticker.setString("All features active!");
                }

                if(activationLevel <= (MODE_NAMES.length - 1)) {
                    new InfoAlert("Feature activated:", levelName(activationLevel));
                }
            } else {
                ticker.setString("Feature activation level updated!");
            }

            byte version;
            if((version = (byte)((record[0] >> 4) & 0xf0)) > (0)) {
                ticker.setString("New version is available at WAP.VENDOR.EXAMPLE!");
            }

            if(gauge != null) {
                gauge.setMaxValue(activationLevel + 1);
                gauge.setValue(progress);
            }

            dirty = true;
        }
    }


    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command command, Displayable displayable) {
        byte[] record;

        try {
            if(dirty) {
                record = encodeRecord();
                recordStore.setRecord(1, record, 0, record.length);
            }
            // The store is closed whichever command was chosen, so this form saves at most once.
            recordStore.closeRecordStore();
        } catch (Exception e) {
            new ErrorAlert("error", "Record store exception when saving/closing.");
        }

        if(command == exitCommand) {
            scope.quit();
            return;
        }

        new OscilloscopeCanvas();
    }


    public static boolean isLevelReached(byte level) {
        return (activationLevel >= level);
    }


    private void resetState() {
        activationLevel = 0;
        progress = 0;
        lastActivationDay = 0;
        dirty = true;
    }


    private static String levelName(byte level) {
        if(level <= 0 || level > (MODE_NAMES.length - 1)) {
            return null;
        }

        return MODE_NAMES[level - 1];
    }


    /**
     * Applies shift-left-and-xor over the first size bytes, dropping bits shifted past eight; for
     * example, bytes 3 and 5 give 3, then 6 ^ 5 = 3.
     */
    private static byte checksum(byte[] data, int size) {
        byte sum = 0;

        int i = 0;
        for(; i < size; i++) {
            sum <<= 1;
            sum ^= data[i];
        }

        return sum;
    }


    /**
     * Packs the static state with a trailing checksum, then scrambles it bit by bit. Bits are
     * walked low bit first within each byte, and each set bit xors the next byte, wrapping from
     * the last byte to byte 0, with a key byte chosen by the bit index. Each byte is read after
     * its predecessor has altered it, so decoding must walk the bits in exact reverse.
     */
    private static byte[] encodeRecord() {
        byte[] data = new byte[6];

        data[0] = activationLevel;
        data[1] = (byte)(MODE_NAMES.length - 1);
        data[2] = progress;
        data[3] = (byte)(lastActivationDay >> 8);
        data[4] = (byte)lastActivationDay;
        data[5] = checksum(data, data.length - 1);

        int current = 0;
        int bits = (data.length << 3);

        /* every set bit scrambles the following byte with the key */
        int bitNum = 0;
        for(; bitNum < bits; bitNum++) {
            int byteNum = bitNum / (8);

            if((bitNum % (8)) == 0) {
                current = data[byteNum];
            }

            if((current & 1) != 0) {
                data[(byteNum + 1) % data.length] ^= CRC_MASK[bitNum % (CRC_MASK.length)];
            }

            current = (current >> 1);
        }

        return data;
    }


    /**
     * Works on a copy and walks the bits from the last byte's high bit downward, testing bit 7 and
     * shifting left, so each xor of encodeRecord is undone in the opposite order. Byte 0 is read
     * only after the last byte's changes to it are undone. Returns null when the restored checksum
     * does not match.
     */
    private static byte[] decodeRecord(byte[] record) {
        byte[] data = new byte[record.length];
        System.arraycopy(record, 0, data, 0, record.length);

        int current = 0;
        int bits = data.length << 3;

        /* undo the scrambling in reverse bit order */
        int bitNum = bits - 1;
        for(; bitNum >= 0; bitNum--) {
            int byteNum = bitNum / (8);

            if((bitNum % (8)) == (8 - 1)) {
                current = data[byteNum];
            }

            if((current & (1 << (8 - 1))) != 0) {
                data[(byteNum + 1) % data.length] ^= CRC_MASK[bitNum % (CRC_MASK.length)];
            }

            current = (current << 1);
        }

        if(data[data.length - 1] == checksum(data, data.length - 1))
            return data;

        return null;
    }
}
