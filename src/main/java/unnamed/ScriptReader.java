/*
 * Builds the list of script lines from a binary stream: a signed short count, a repeat flag byte,
 * then up to count typed entries. Each entry's fields are read in the order fixed for its type and
 * joined as decimal text with %#% separators into one args string. That string goes to a
 * ScriptCommand, a ScriptBlock or a Condition. Types 14 and 16 hold nested entries, read by
 * recursion until a type with no case returns null. At the top level the byte 116 ends the list
 * early or must follow the last entry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScriptReader {
    public static boolean endAnyRequested;
    /**
     * Taken from the byte after the count; any non-zero value sets it.
     */
    public boolean repeatable;
    public boolean endRequested;
    public int position;
    /**
     * Top-level lines in stream order; stays null if reading fails before the Vector is made.
     */
    public Vector entries;
    public TaskHandler handler;

    public ScriptReader(TaskHandler taskHandler, DataInputStream input) {
        this.entries = null;
        this.handler = taskHandler;
        // The return value of readEntries is ignored; a bad stream shows only as a printed stack
        // trace and a short or null entries.
        this.readEntries(input);
    }

    private boolean readEntries(DataInputStream input) {
        try {
            boolean readAll = true;
            // Signed count: a negative value makes new Vector throw IllegalArgumentException,
            // which the catch below takes.
            short count = input.readShort();
            this.repeatable = input.readByte() != 0;
            this.entries = new Vector(count);
            int i = 0;

            while (true) {
                if (i < count) {
                    byte type;
                    // 116 marks the end of the entry list
                    if ((type = input.readByte()) == 116) {
                        readAll = false;
                        break;
                    }

                    this.entries.addElement(this.readEntry(type, input));
                    ++i;
                    continue;
                }

                // After exactly count entries one more byte must be 116. If it is not, only a
                // message is printed, and that byte has been consumed anyway. Example: count 2
                // reads two entries, then expects 116.
                if (readAll) {
                    byte marker;
                    if ((marker = input.readByte()) != 116) {
                        System.out.println("task SP read error");
                    }
                }
                break;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

    }

    /**
     * Each case reads its fields in a set order and must match the stream byte for byte, or every
     * later read is misaligned. Bytes widen to int, so 0xFF is written as -1. Type 2 with byte 3
     * and short 500 gives args 3%#%500.
     */
    private ScriptLine readEntry(int type, DataInputStream input) throws IOException {
        StringBuffer buffer = new StringBuffer();
        ScriptLine line = null;
        switch (type) {
            case 0:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 1:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readByte());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 2:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 3:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 4:
                // Types 4 and 20 carry no payload and get empty args.
                line = new ScriptCommand(type, "", this);
                break;
            case 5:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                // Type 5 has the longest layout: a byte, eight shorts, then two length-prefixed
                // strings.
                buffer.append(readUtf(input));
                buffer.append("%#%");
                buffer.append(readUtf(input));
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 6:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(readUtf(input));
                buffer.append("%#%");
                buffer.append(readUtf(input));
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 7:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readByte());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 8:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 9:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 10:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 11:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(readUtf(input));
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 12:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 13:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 14:
                // Nested lines are read by recursion, so blocks can hold further blocks and
                // conditions.
                line = new ScriptBlock(type, "");

                // nested entries are read until an unknown type yields null
                ScriptLine child;
                // The block ends at any type byte with no case here, such as 116 or 15, because
                // readEntry returns null for it. That byte is consumed and ends only this block,
                // not the outer list.
                while ((child = this.readEntry(input.readByte(), input)) != null) {
                    ((ScriptBlock) line).items.addElement(child);
                }
                break;
            // Reached for every type without a case, including 15, 17 and 116; line stays null.
            default:
                break;
            case 16:
                // The string comes first, then a byte and two shorts, matching Condition.test
                // reading args 0 to 3 as id, comparison code, target and the queryValue argument.
                buffer.append(readUtf(input));
                buffer.append("%#%");
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                line = new Condition(type, buffer.toString());

                // child is declared in case 14; Java scopes it to the whole switch block, so this
                // case relies on that declaration staying in place.
                while ((child = this.readEntry(input.readByte(), input)) != null) {
                    ((Condition) line).children.addElement(child);
                }
                break;
            case 18:
                buffer.append(input.readByte());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 19:
                buffer.append(input.readByte());
                buffer.append("%#%");
                buffer.append(input.readByte());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 20:
                line = new ScriptCommand(type, "", this);
                break;
            case 21:
                buffer.append(input.readByte());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 22:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 23:
                buffer.append(input.readByte());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 24:
                buffer.append(input.readShort());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 25:
                buffer.append(input.readByte());
                line = new ScriptCommand(type, buffer.toString(), this);
                break;
            case 26:
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(input.readShort());
                buffer.append("%#%");
                buffer.append(readUtf(input));
                buffer.append("%#%");
                buffer.append(readUtf(input));
                line = new ScriptCommand(type, buffer.toString(), this);
        }

        return line;
    }

    private static String readUtf(DataInputStream dis) {
        String stringVal = null;

        try {
            byte[] bytes;
            // The length is one signed byte, so only 0 to 127 work. A length of 128 or more reads
            // as negative, and new byte[] throws NegativeArraySizeException.
            bytes = new byte[dis.readByte()];
            dis.readFully(bytes);
            // Decoded as UTF-8 from the raw bytes rather than with DataInputStream.readUTF, whose
            // length prefix is two bytes.
            stringVal = new String(bytes, "UTF-8");

        } catch (Exception e) {
            // On failure null is returned, and StringBuffer.append then writes the text null into
            // the args.
            e.printStackTrace();
        }

        return stringVal;
    }
}
